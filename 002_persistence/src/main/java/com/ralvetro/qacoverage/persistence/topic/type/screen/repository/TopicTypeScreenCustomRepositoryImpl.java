/*
 * Supplies detach to TopicTypeScreenRepository through the Impl suffix. The EntityManager stops
 * tracking the screen, so later edits are not flushed.
 */
package com.ralvetro.qacoverage.persistence.topic.type.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicTypeScreenCustomRepositoryImpl implements TopicTypeScreenCustomRepository {
	
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Because the children are mapped with cascade ALL, the detach also reaches the
	 * projectMenuTopicCategoryScreens list.
	 */
	@Override
	public void detach(TopicTypeScreen topicTypeScreen) {
		entityManager.detach(topicTypeScreen);
	}

}
