/*
 * Implements the detach fragment. Spring Data finds it by the Impl suffix and routes calls from
 * TopicFieldStatusListValueRepository here.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicFieldStatusListValueCustomRepositoryImpl implements TopicFieldStatusListValueCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * After detaching, changes made to the value are no longer flushed.
     */
    @Override
    public void detach(TopicFieldStatusListValue value) {
        entityManager.detach(value);
    }
}
