/*
 * Turns one SearchCriteria into a predicate on ProjectUser. It filters assignments by user id,
 * account name, project id or project role id. It also matches substrings of the project name,
 * project key, menu schema name or assigned user's name, and it checks the owner flag or a topic
 * type screen used by the project's menu. The query starts at the assignment row, so each match is
 * one assignment, and only the screen operation needs distinct.
 */
package com.ralvetro.qacoverage.persistence.project.specification;

import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on ProjectUser (a user's assignment to a project) from a single
 * SearchCriteria. The operation is matched ignoring case; an unknown operation gives null, which
 * Spring Data treats as no restriction.
 */
public class ProjectUserSpecification implements Specification<ProjectUser> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public ProjectUserSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<ProjectUser> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // Inner join to user, so the value is the user's id; the result is that user's
        // assignments.
        if (criteria.getOperation().equalsIgnoreCase("equalUser")) {
            return builder.equal(root.join("user").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Two inner joins reach the account, so an assignment matches when its project belongs
            // to the account with this name.
            return builder.equal(root.join("project").join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("specEqualProjectId")) {
            // The value is the project's id; assignments without a project never match.
            return builder.equal(root.join("project").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("specEqualProjectRoleId")) {
            // The value is a project role id, compared through the userProjectRole relation.
            return builder.equal(root.join("userProjectRole").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeProjectName")) {
            // Left join, but LIKE on a null name is not true, so assignments without a project
            // still do not match.
            return builder.like(root.join("project", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeProjectKey")) {
            // Substring on projectKey; for example, value QA matches the keys QA1 and XQA.
            return builder.like(root.join("project", JoinType.LEFT).get("projectKey"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeMenuName")) {
            // Both joins are left joins. An assignment whose project has no menu schema gives a
            // null name, which LIKE excludes.
            return builder.like(root.join("project", JoinType.LEFT).join("projectMenuSchema", JoinType.LEFT).get("name"),
                    "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("specLikeCreatedBy1")) {
            // Full name of the assigned user.
            return builder.like(root.join("user", JoinType.LEFT).get("fullName"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("specLikeCreatedBy3")) {
            // The assigned user created the project. The value is not read.
            return builder.isTrue(root.get("isOwner"));
        } else if (criteria.getOperation().equalsIgnoreCase("containTopicTypeScreen")) {
            // The chain reaches into the menu's categories and screens, so one assignment can join
            // several matching rows; distinct returns it once.
            query.distinct(true);
            // Inner joins throughout, so assignments whose project has no menu schema or no
            // screens never match.
            return builder.equal(root.join("project").join("projectMenuSchema")
                    .join("projectMenuTopicCategories")
                    .join("projectMenuTopicCategoryScreens")
                    .join("topicTypeScreen").get("id"), criteria.getValue());
        }
        return null;
    }
}
