/*
 * Provides the same order-range queries as the list-value repository, but for status list values.
 * It adds a lookup by field and status, plus the detach operation from the custom fragment.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldStatusListValueRepository extends JpaRepository<TopicFieldStatusListValue, UUID>, TopicFieldStatusListValueCustomRepository {

    List<TopicFieldStatusListValue> findAllByTopicFieldIdAndOrderLessThanOrderByOrderAsc(UUID fieldId, int order);

    List<TopicFieldStatusListValue> findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID fieldId, int minOrder, int maxOrder);

    List<TopicFieldStatusListValue> findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID fieldId, int minOrder, int maxOrder);

    List<TopicFieldStatusListValue> findAllByTopicFieldIdAndOrderGreaterThanOrderByOrderAsc(UUID fieldId, int order);

    /**
     * Returns the field's value with the highest order, or null when the field has none.
     */
    TopicFieldStatusListValue findTopByTopicFieldIdOrderByOrderDesc(UUID fieldId);

    /**
     * Finds the single value that links one field to one status.
     */
    TopicFieldStatusListValue findByTopicFieldIdAndTopicFieldStatusId(UUID fieldId, UUID statusId);
}
