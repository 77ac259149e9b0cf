/*
 * Declares a detach operation that TopicTypeScreenRepository mixes into its Spring Data interface.
 */
package com.ralvetro.qacoverage.persistence.topic.type.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

public interface TopicTypeScreenCustomRepository {
	
	public void detach(TopicTypeScreen topicTypeScreen);

}
