/*
 * Reads the private-user entries recorded for one field of one topic.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldPrivateUserRepository extends JpaRepository<TopicFieldPrivateUser, UUID> {
	/**
	 * Both ids must match. The result is an empty list, not null, when no entry exists.
	 */
	List<TopicFieldPrivateUser> findByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
}
