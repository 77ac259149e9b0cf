/*
 * Looks up the single script row attached to one field of one topic.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldScriptRepository extends JpaRepository<TopicFieldScript, UUID> {
  /**
   * Returns null when the pair has no script. If more than one row matches, Spring Data throws.
   */
  TopicFieldScript findByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
}
