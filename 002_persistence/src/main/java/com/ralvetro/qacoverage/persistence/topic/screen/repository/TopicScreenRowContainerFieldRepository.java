/*
 * Spring Data repository for the fields placed in a screen row container, which are ordered by an
 * integer order column; its range queries return the neighbours that a reorder must shift.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicScreenRowContainerFieldRepository extends JpaRepository<TopicScreenRowContainerField, UUID> {

	/**
	 * Returns the field with the highest order in the container, or null when the container has
	 * none.
	 */
	TopicScreenRowContainerField findTopByTopicScreenRowContainerIdOrderByOrderDesc(UUID id);

	List<TopicScreenRowContainerField> findAllByTopicScreenRowContainerIdAndOrderGreaterThanOrderByOrderAsc(UUID id, int order);

	/**
	 * Selects orders in (oldOrder, newOrder]: moving a field from 2 to 5 returns the fields at 3,
	 * 4 and 5.
	 */
	List<TopicScreenRowContainerField> findAllByTopicScreenRowContainerIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
			UUID id, int oldOrder, int newOrder);

	List<TopicScreenRowContainerField> findAllByTopicScreenRowContainerIdAndOrderLessThanOrderByOrderAsc(UUID id, int order);

	/**
	 * Selects orders in [newOrder, oldOrder): moving a field from 5 to 2 returns the fields at 2,
	 * 3 and 4.
	 */
	List<TopicScreenRowContainerField> findAllByTopicScreenRowContainerIdAndOrderGreaterThanEqualAndOrderLessThanOrderByOrderAsc(
			UUID id, int newOrder,int oldOrder);

	List<TopicScreenRowContainerField> findAllByTopicScreenRowContainerIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
			UUID id, int oldOrder, int newOrder);

	TopicScreenRowContainerField findByTopicFieldIdAndTopicScreenRowContainerId(UUID topicFieldId, UUID containerId);

	/**
	 * Unlike the lookup above, this one is not limited to one container, so it throws when the
	 * field appears in several.
	 */
	TopicScreenRowContainerField findByTopicFieldId(UUID topicFieldId);

	@Modifying
	@Query(value="DELETE FROM qacoverage_topic_screen_container_field WHERE id = ?1", nativeQuery = true)
	void deleteById(UUID id);

	List<TopicScreenRowContainerField> findAll(Specification<TopicScreenRowContainerField> spec);

}
