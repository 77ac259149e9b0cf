/*
 * Spring Data JPA repository that reads the history entries recorded for sprint topics, either by
 * sprint in creation order or by topic.
 */
package com.ralvetro.qacoverage.persistence.sprint.repository;

import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SprintTopicHistorizationRepository extends JpaRepository<SprintTopicHistorization, UUID> {
    List<SprintTopicHistorization> findAllBySprintIdOrderByCreatedAt(final UUID sprintId);

    /**
     * Keeps only entries whose action equals one of the given strings, oldest first.
     */
    List<SprintTopicHistorization> findAllBySprintIdAndActionInOrderByCreatedAt(final UUID sprintId, final String[] actions);

    /**
     * Returns the newest entry for the topic, or null.
     */
    SprintTopicHistorization findTopByTopicIdOrderByCreatedAtDesc(final UUID topicId);

    /**
     * No ordering is requested here, unlike the sprint lookups.
     */
    List<SprintTopicHistorization> findByTopicId(final UUID topicId);
}
