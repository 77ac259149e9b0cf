/*
 * Reads the comments on one field of one topic, as a full list, as a page, or as a count, always
 * keyed by both ids.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldCommentRepository extends JpaRepository<TopicFieldComment, UUID> {
    /**
     * Unpaged, so every comment on the field is loaded. It returns an empty list, not null, when
     * there are none.
     */
    public List<TopicFieldComment> findByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
    public Page<TopicFieldComment> findAllByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId, Pageable pageable);
    /**
     * Counts the rows the two finders return, without loading them.
     */
    public int countByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
}
