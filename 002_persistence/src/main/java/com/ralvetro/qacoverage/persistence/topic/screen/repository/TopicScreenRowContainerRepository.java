/*
 * Spring Data repository for TopicScreenRowContainer entities; its only addition is a delete by id
 * in native SQL.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicScreenRowContainerRepository extends JpaRepository<TopicScreenRowContainer, UUID> {

	/**
	 * Runs directly against the table, so JPA cascades do not apply.
	 */
	@Modifying
	@Query(value="DELETE FROM qacoverage_topic_screen_container WHERE id = ?1", nativeQuery = true)
	void deleteById(UUID id);
}
