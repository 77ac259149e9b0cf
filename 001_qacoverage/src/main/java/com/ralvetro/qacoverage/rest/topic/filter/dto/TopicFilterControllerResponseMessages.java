/*
 * Six named outcomes for topic filter operations, from invalid input to deletion.
 */
package com.ralvetro.qacoverage.rest.topic.filter.dto;

public enum TopicFilterControllerResponseMessages {
    INVALID_FILTER,
    INVALID_DATA,
    TOPIC_FILTER_NOT_FOUND,
    INVALID_QUERY,
    TOPIC_FILTER_USED,
    TOPIC_FILTER_DELETED
}
