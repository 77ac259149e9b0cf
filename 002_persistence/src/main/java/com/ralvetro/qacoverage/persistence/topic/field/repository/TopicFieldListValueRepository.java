/*
 * Derived queries over a field's list values, sorted by their order column. They find a value by
 * text, the last position, or the values within an order range.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldListValueRepository extends JpaRepository<TopicFieldListValue, UUID> {

    TopicFieldListValue findByValueIgnoreCaseAndTopicFieldId(String value, UUID fieldId);

    TopicFieldListValue findTopByTopicFieldIdOrderByOrderDesc(UUID fieldId);

    List<TopicFieldListValue> findAllByTopicFieldIdAndOrderGreaterThanOrderByOrderAsc(UUID fieldId, int order);

    /**
     * The range excludes the lower bound and includes the upper one: with orders 1 to 5, min 2 and
     * max 4 return 3 and 4, ascending.
     */
    List<TopicFieldListValue> findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID fieldId, int minOrder, int maxOrder);

    List<TopicFieldListValue> findAllByTopicFieldIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID fieldId, int minOrder, int maxOrder);

    List<TopicFieldListValue> findAllByTopicFieldIdAndOrderLessThanOrderByOrderAsc(UUID fieldId, int order);
}
