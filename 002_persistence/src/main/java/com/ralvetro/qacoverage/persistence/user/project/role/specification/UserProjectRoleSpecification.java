/*
 * Spring Data Specification that turns one SearchCriteria into a filter on UserProjectRole. The
 * operation picks the form: "like" and "notEqual" use the criteria key as the attribute name,
 * "equalAccount" compares the joined account's name, and "likeProjectPrivileges" matches privilege
 * names through a left join. Several of these objects are usually combined by the caller, and a
 * null result from any of them adds no condition.
 */
package com.ralvetro.qacoverage.persistence.user.project.role.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on UserProjectRole from a single SearchCriteria. The operation is matched
 * ignoring case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class UserProjectRoleSpecification implements Specification<UserProjectRole> {

    /**
     * Spring Data's Specification extends Serializable, so the class declares its own version id.
     */
    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public UserProjectRoleSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<UserProjectRole> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The value is wrapped in % on both sides, so it matches anywhere in the attribute;
            // any % or _ inside the value also act as LIKE wildcards. For example, "qa" matches
            // "my qa role".
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("notEqual")) {
            return builder.notEqual(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // An inner join, so roles with no account never match. The criteria key is not used in
            // this branch.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeProjectPrivileges")) {
            // The role holds a privilege whose name contains the value.
            query.distinct(true);
            // The left join gives one row per matching privilege, so the distinct flag set just
            // above keeps each role once in the result.
            return builder.like(root.join("projectPrivileges", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        }
        return null;
    }
}
