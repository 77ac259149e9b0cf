/*
 * Reads the user entries recorded for one field of one topic.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldUserRepository extends JpaRepository<TopicFieldUser, UUID> {
    /**
     * Both ids must match. The result is an empty list, not null, when no entry exists.
     */
    List<TopicFieldUser> findByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
}
