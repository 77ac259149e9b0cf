/*
 * Turns one SearchCriteria into a predicate on JiraConnection: a substring match on the connection
 * name, or an equality on the owning account's name.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.specification;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on JiraConnection from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class JiraConnectionSpecification implements Specification<JiraConnection> {

    private static final long serialVersionUID = 1L;

    /**
     * Read on every toPredicate call. Its operation must not be null, since equalsIgnoreCase is
     * called on it.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public JiraConnectionSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<JiraConnection> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // Unlike the Azure and webhook specifications, the attribute is fixed to name and the
        // criteria key is never read. For example, value sprint becomes name LIKE '%sprint%'.
        if (criteria.getOperation().equalsIgnoreCase("likeTitle")) {
            // A connection's title is its name.
            return builder.like(root.get("name"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join, so connections without an account never match; the value is the account
            // name.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        }
        return null;
    }
}
