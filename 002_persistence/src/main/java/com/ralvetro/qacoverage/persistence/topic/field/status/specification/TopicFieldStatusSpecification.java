/*
 * Turns one search criterion into a predicate on topic field statuses and relies wholly on the
 * shared titled base class. It adds no operation of its own and only tells the base class which
 * collection holds the status titles.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.specification;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.TitledSpecification;

/**
 * Builds one predicate on TopicFieldStatus from a single SearchCriteria: the operations of
 * TitledSpecification on its titles.
 */
public class TopicFieldStatusSpecification extends TitledSpecification<TopicFieldStatus> {

    private static final long serialVersionUID = 1L;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicFieldStatusSpecification(SearchCriteria criteria) {
        super(criteria, "topicFieldStatusTitles");
    }
}
