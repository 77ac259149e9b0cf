/*
 * Adds the equalIsExecuted operation on TestResultStatus to the shared account and title
 * operations of TitledSpecification. The constructor names testResultStatusTitles as the title
 * list, and the base toPredicate calls otherPredicate only for operations it does not handle
 * itself.
 */
package com.ralvetro.qacoverage.persistence.test.result.specification;

import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.TitledSpecification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Builds one predicate on TestResultStatus from a single SearchCriteria: the operations of
 * TitledSpecification on its titles, plus equalIsExecuted on the key.
 */
public class TestResultStatusSpecification extends TitledSpecification<TestResultStatus> {

    private static final long serialVersionUID = 1L;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TestResultStatusSpecification(SearchCriteria criteria) {
        super(criteria, "testResultStatusTitles");
    }

    @Override
    protected Predicate otherPredicate(Root<TestResultStatus> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalIsExecuted")) {
            // "true" or "false" in any case; any other text gives no restriction.
            String text = String.valueOf(criteria.getValue());
            Boolean value = "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
            // The key must name a boolean attribute; for example the value "TRUE" gives attribute
            // = true.
            return value == null ? null : builder.equal(root.get(criteria.getKey()), value);
        }
        return null;
    }
}
