/*
 * Turns one SearchCriteria into a Criteria API predicate on AzureDevopsConnection. It gives either
 * a substring match on an attribute named by the criteria key, or an equality on the owning
 * account's name.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.specification;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on AzureDevopsConnection from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class AzureDevopsConnectionSpecification implements Specification<AzureDevopsConnection> {

    private static final long serialVersionUID = 1L;

    /**
     * Read on every toPredicate call. Its operation must not be null, since equalsIgnoreCase is
     * called on it.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public AzureDevopsConnectionSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<AzureDevopsConnection> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key names an entity attribute, not a column; for example, key name with value
            // prod becomes name LIKE '%prod%'.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join, so connections without an account never match. The value is compared
            // with the account's name, not its id.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        }
        return null;
    }
}
