/*
 * Declares a hand-written operation that TopicRepository mixes in beside its derived queries.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

public interface TopicCustomRepository {
    void detachTopic(Topic topic);
}
