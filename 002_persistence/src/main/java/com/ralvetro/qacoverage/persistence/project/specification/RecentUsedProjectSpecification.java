/*
 * Turns one SearchCriteria into a JPA criteria predicate on RecentUsedProject, so a repository
 * that accepts Specifications can filter recent projects by account name or by user id. The
 * criteria is set once in the constructor, and toPredicate reads its operation on every call to
 * pick the join path.
 */
package com.ralvetro.qacoverage.persistence.project.specification;

import com.ralvetro.qacoverage.persistence.project.entity.RecentUsedProject;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on RecentUsedProject from a single SearchCriteria. The operation is matched
 * ignoring case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class RecentUsedProjectSpecification implements Specification<RecentUsedProject> {

    private static final long serialVersionUID = 1L;

    /**
     * Read on every toPredicate call; its operation must not be null, because equalsIgnoreCase is
     * called on it.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public RecentUsedProjectSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<RecentUsedProject> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner joins through project to account, so an entry whose project has no account
            // never matches; the value is compared exactly with the account name.
            return builder.equal(root.join("project").join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalUser")) {
            return builder.equal(root.join("user").get("id"), criteria.getValue());
        }
        return null;
    }
}
