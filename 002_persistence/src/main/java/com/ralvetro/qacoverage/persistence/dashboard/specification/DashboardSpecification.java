/*
 * Turns one SearchCriteria into a predicate on Dashboard. It matches either on the joined
 * account's name or on a user among the assigned users. The membership branch walks two inner
 * joins and sets distinct on the shared query.
 */
package com.ralvetro.qacoverage.persistence.dashboard.specification;

import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on Dashboard from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class DashboardSpecification implements Specification<Dashboard> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public DashboardSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<Dashboard> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join, so dashboards without an account never match. The value is compared to
            // the account's name, not its id.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("inAssignedUsers")) {
            // The value is one user id; the dashboard matches when that user is among its
            // assigned users (the owner included).
            query.distinct(true);
            // Inner joins through assignedUsers to user, so a dashboard with no assigned users is
            // dropped. distinct keeps a dashboard once if the user appears on several of its rows.
            return builder.equal(root.join("assignedUsers").join("user").get("id"), criteria.getValue());
        }
        // Any operation other than the two above falls through to null.
        return null;
    }
}
