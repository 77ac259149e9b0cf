/*
 * Implements the custom fragment by detaching a topic from the JPA persistence context. Spring
 * Data attaches it to TopicRepository through the Impl suffix on the fragment's name.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicCustomRepositoryImpl implements TopicCustomRepository {
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public void detachTopic(Topic topic) {
		// Once detached, later changes to this topic object are not flushed, and any unflushed
		// changes made before are dropped.
		entityManager.detach(topic);
	}

}
