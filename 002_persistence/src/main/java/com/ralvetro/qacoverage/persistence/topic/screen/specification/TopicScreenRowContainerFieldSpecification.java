/*
 * Turns one search criterion into an equality predicate on screen field placements, walking the
 * entity graph to the id being compared. The three operations differ only in which related id they
 * reach: the screen (through container and row), the topic field, or the field's type.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TopicScreenRowContainerField (a field placed on a screen) from a single
 * SearchCriteria. The operation is matched ignoring case; an unknown operation gives null, which
 * Spring Data treats as no restriction. Every value is an id.
 */
public class TopicScreenRowContainerFieldSpecification implements Specification<TopicScreenRowContainerField> {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor. Its operation must be non-null, because toPredicate calls
     * equalsIgnoreCase on it directly.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicScreenRowContainerFieldSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TopicScreenRowContainerField> root, CriteriaQuery<?> query,
            CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalTopicScreen")) {
            // These are three inner joins, so placements with a missing container, row or screen
            // link are excluded. The value is passed to equal unchanged, so it must match the Java
            // type of the id.
            return builder.equal(root.join("topicScreenRowContainer").join("topicScreenRow").join("topicScreen").get("id"),
                    criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalField")) {
            return builder.equal(root.join("topicField").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalFieldType")) {
            return builder.equal(root.join("topicField").join("fieldType").get("id"), criteria.getValue());
        }
        return null;
    }
}
