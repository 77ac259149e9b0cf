package com.ralvetro.qacoverage.persistence.topic.type.repository;

import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;

public interface TopicTypeCustomRepository {
	
	/**
	 * Stops tracking the entity; later changes to it are not flushed.
	 */
	public void detach(TopicType topicType);

}
