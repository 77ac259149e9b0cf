/*
 * Turns one search criterion into a JPA criteria predicate on topic fields, for use with Spring
 * Data repositories. Searches on titles are left to the shared titled base class, which is given
 * the name of the field's title collection. This subclass adds only a search on the field type's
 * name, through otherPredicate.
 */
package com.ralvetro.qacoverage.persistence.topic.field.specification;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.TitledSpecification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Builds one predicate on TopicField from a single SearchCriteria: the operations of
 * TitledSpecification on its titles, plus likeFieldType on the field type's name.
 */
public class TopicFieldSpecification extends TitledSpecification<TopicField> {

    private static final long serialVersionUID = 1L;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicFieldSpecification(SearchCriteria criteria) {
        // The second argument names the TopicField collection the base class searches, so it must
        // match the mapped attribute name exactly.
        super(criteria, "topicFieldTitles");
    }

    @Override
    protected Predicate otherPredicate(Root<TopicField> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // The LEFT join keeps fields that have no field type in the join, but their null name
        // never matches the LIKE pattern; for example, the value "text" becomes the pattern
        // "%text%".
        if (criteria.getOperation().equalsIgnoreCase("likeFieldType")) {
            return builder.like(root.join("fieldType", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        }
        // Returns null for any operation other than likeFieldType.
        return null;
    }
}
