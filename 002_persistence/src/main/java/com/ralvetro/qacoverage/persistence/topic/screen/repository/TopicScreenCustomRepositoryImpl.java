/*
 * Supplies the detach operation by handing it to the container-injected EntityManager; Spring Data
 * attaches it to TopicScreenRepository through the Impl suffix.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicScreenCustomRepositoryImpl implements TopicScreenCustomRepository{

	@PersistenceContext
	private EntityManager entityManager;
	
    @Override
    public void detach(TopicScreen topicScreen) {
        entityManager.detach(topicScreen);
    }
}
