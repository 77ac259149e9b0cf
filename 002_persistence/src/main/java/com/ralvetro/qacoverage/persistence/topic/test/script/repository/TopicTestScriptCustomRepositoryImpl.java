/*
 * Implements the custom detach operation by delegating to the container-injected JPA EntityManager
 * bound to the current persistence context.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.repository;

import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicTestScriptCustomRepositoryImpl implements TopicTestScriptCustomRepository{

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void detachTopicTestScript(TopicTestScript topicTestScript) {
        // Once detached, later changes to this object are not written to the database unless it is
        // merged again.
        entityManager.detach(topicTestScript);
    }
}
