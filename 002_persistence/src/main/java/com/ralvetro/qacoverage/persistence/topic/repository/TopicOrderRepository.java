/*
 * Finds the TopicOrder stored for one owner within one project and topic category.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicOrderRepository extends JpaRepository<TopicOrder, UUID> {
	/**
	 * All three ids must match. The result is null when none is stored, and Spring Data throws if
	 * several are.
	 */
	TopicOrder findByOwnerIdAndProjectIdAndTopicCategoryId(UUID ownerId, UUID projectId, UUID topicCategoryId);
}
