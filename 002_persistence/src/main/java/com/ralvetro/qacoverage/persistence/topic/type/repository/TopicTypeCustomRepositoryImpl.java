/*
 * Supplies detach to TopicTypeRepository through Spring Data's Impl-suffix convention. The
 * injected EntityManager stops tracking the entity, so later edits to it are not flushed.
 */
package com.ralvetro.qacoverage.persistence.topic.type.repository;

import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicTypeCustomRepositoryImpl implements TopicTypeCustomRepository {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public void detach(TopicType topicType) {
		entityManager.detach(topicType);
	}

}
