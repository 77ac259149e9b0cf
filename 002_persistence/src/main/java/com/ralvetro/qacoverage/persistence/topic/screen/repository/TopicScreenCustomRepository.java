/*
 * Declares one custom operation: detaching a TopicScreen from the current persistence context.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;

public interface TopicScreenCustomRepository {

	void detach(TopicScreen topicScreen);

}
