/*
 * Spring Data repository for the rows of a topic screen, with the same order-based lookups as the
 * container field repository, scoped by screen id.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicScreenRowRepository extends JpaRepository<TopicScreenRow, UUID> {
	/**
	 * Returns the row with the highest order, or null for a screen without rows.
	 */
	TopicScreenRow findTopByTopicScreenIdOrderByOrderDesc(UUID id);

	List<TopicScreenRow> findAllByTopicScreenIdAndOrderGreaterThanOrderByOrderAsc(UUID id, int order);

	List<TopicScreenRow> findAllByTopicScreenIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID id, int oldOrder,
			int newOrder);

	List<TopicScreenRow> findAllByTopicScreenIdAndOrderLessThanOrderByOrderAsc(UUID id, int order);

	List<TopicScreenRow> findAllByTopicScreenIdAndOrderGreaterThanEqualAndOrderLessThanOrderByOrderAsc(UUID id, int newOrder,
			int oldOrder);

	/**
	 * Both bounds are exclusive: oldOrder 2 and newOrder 5 return only the rows at 3 and 4.
	 */
	List<TopicScreenRow> findAllByTopicScreenIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID id, int oldOrder,
			int newOrder);

	/**
	 * Native delete that bypasses cascades and the persistence context.
	 */
	@Modifying
	@Query(value="DELETE FROM qacoverage_topic_screen_row WHERE id = ?1", nativeQuery = true)
	void deleteById(UUID id);
}
