/*
 * Reads the stored values of topic fields, either for one topic and field pair or for all fields
 * of a topic.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldValueRepository extends JpaRepository<TopicFieldValue, UUID> {
    /**
     * Single-result form: it is null when there is no value and throws when the pair holds
     * several. Use the list form below for multi-valued fields.
     */
    TopicFieldValue findOneByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
    List<TopicFieldValue> findAllByTopicIdAndTopicFieldId(UUID topicId, UUID topicFieldId);
    /**
     * Returns every value of every field on the topic.
     */
    List<TopicFieldValue> findAllByTopicId(UUID topicId);
    int count(Specification<TopicFieldValue> topicFieldValueSpecification);
}
