/*
 * Turns one SearchCriteria into a predicate on TestRunWebhookConnection. It gives either a
 * substring match on an attribute named by the criteria key, or an equality on the owning
 * account's name.
 */
package com.ralvetro.qacoverage.persistence.integration.testRunWebhook.specification;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TestRunWebhookConnection from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class TestRunWebhookConnectionSpecification implements Specification<TestRunWebhookConnection> {

    private static final long serialVersionUID = 1L;

    /**
     * Read on every toPredicate call. Its operation must not be null, since equalsIgnoreCase is
     * called on it.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TestRunWebhookConnectionSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TestRunWebhookConnection> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key names an entity attribute; for example, key name with value nightly becomes
            // name LIKE '%nightly%'.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join, so connections without an account never match. The value is the account
            // name, not an id.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        }
        return null;
    }
}
