/*
 * Reads the change history of a topic's fields, paged by topic, along with counts and
 * Specification-based variants.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldHistoryRepository extends JpaRepository<TopicFieldHistory, UUID> {
    /**
     * Paging by topic id; the page totals come from a separate count query.
     */
    Page<TopicFieldHistory> findAllByTopicId(UUID topicId, Pageable pageable);
    int countByTopicId(UUID topicFieldId);
    Page<TopicFieldHistory> findAll(Specification<TopicFieldHistory> fieldHistorySpecification , Pageable pageable);
    int count(Specification<TopicFieldHistory> fieldHistorySpecification);
}
