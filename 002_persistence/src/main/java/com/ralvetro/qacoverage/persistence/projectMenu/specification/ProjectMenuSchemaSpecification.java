/*
 * Turns one SearchCriteria into a predicate on ProjectMenuSchema: a substring match on any
 * attribute named by the key, an account-name match, or a substring match on the names of topic
 * type screens reached through the schema's categories. Callers combine several such
 * specifications with and() or or(). Only the screen search changes the query itself, by making it
 * distinct.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.specification;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on ProjectMenuSchema from a single SearchCriteria. The operation is matched
 * ignoring case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class ProjectMenuSchemaSpecification implements Specification<ProjectMenuSchema> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public ProjectMenuSchemaSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<ProjectMenuSchema> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key must name a string attribute of the schema. The value "menu" gives the
            // pattern "%menu%", so this is a substring test, and the database collation decides
            // whether case matters.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join: a schema without an account never matches.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeRelatedTopicTypeScreen")) {
            // Matches a schema when one of the topic type screens of its categories has a matching
            // name. Left joins keep schemas without screens for the other OR branches.
            query.distinct(true);
            // Each matching screen would return the same schema again, and the distinct(true)
            // above collapses those rows into one.
            return builder.like(root.join("projectMenuTopicCategories", JoinType.LEFT)
                    .join("projectMenuTopicCategoryScreens", JoinType.LEFT)
                    .join("topicTypeScreen", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        }
        return null;
    }
}
