/*
 * Turns one SearchCriteria into a predicate on Project. It offers substring matches on an
 * attribute or on the menu schema name, account name equality, a creator-name filter built from
 * two criteria, and a test for a topic type screen in the project's menu schema. Operations that
 * join through assigned users or menu categories mark the query distinct, so a project that
 * matches several joined rows comes back once.
 */
package com.ralvetro.qacoverage.persistence.project.specification;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.SpecificationJoins;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on Project from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class ProjectSpecification implements Specification<Project> {

    private static final long serialVersionUID = 1L;

    /**
     * Attribute name of the project's user assignments, shared by the two creator operations.
     */
    private static final String ASSIGNED_USERS = "assignedUsers";

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public ProjectSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<Project> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join on account, so projects without one never match.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeMenuName")) {
            // The left join keeps projects without a menu schema in the join. Their null name does
            // not satisfy LIKE, so this predicate still filters them out.
            return builder.like(root.join("projectMenuSchema", JoinType.LEFT).get("name"),
                    "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("specLikeCreatedBy1")) {
            // Full name of an assigned user. Combined with specLikeCreatedBy3 through and(), both
            // test the same assigned user row, so together they match the project's creator.
            query.distinct(true);
            return builder.like(SpecificationJoins.leftJoin(root, ASSIGNED_USERS).join("user", JoinType.LEFT).get("fullName"),
                    "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("specLikeCreatedBy3")) {
            // On its own, this keeps projects that have an owner among their assigned users; the
            // value is not read.
            query.distinct(true);
            return builder.isTrue(SpecificationJoins.leftJoin(root, ASSIGNED_USERS).get("isOwner"));
        } else if (criteria.getOperation().equalsIgnoreCase("containTopicTypeScreen")) {
            // The value is a topic type screen id used by the project's menu schema.
            query.distinct(true);
            // Inner joins through schema, categories and category screens, so projects with no
            // menu schema or no screens never match. The value is compared with the screen's id.
            return builder.equal(root.join("projectMenuSchema")
                    .join("projectMenuTopicCategories")
                    .join("projectMenuTopicCategoryScreens")
                    .join("topicTypeScreen").get("id"), criteria.getValue());
        }
        return null;
    }
}
