/*
 * Six payload-free constants; each name() returns its identifier as spelled.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

public enum TopicOrderControllerResponseMessages {
	INVALID_ORDER,INVALID_DATA,TOPIC_ORDER_NOT_FOUND,INVALID_QUERY,
	TOPIC_ORDER_USED,TOPIC_ORDER_DELETED
}
