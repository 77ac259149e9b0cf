/*
 * Lists the outcome codes for topic field status operations, covering success, not-found,
 * validation and conflict cases.
 */
package com.ralvetro.qacoverage.rest.topic.field.status.dto;

/**
 * The constants carry no values. ordinal() and compareTo follow declaration order, so inserting or
 * reordering constants changes those results.
 */
public enum TopicFieldStatusControllerResponseMessages {
    INVALID_DATA,
    TOPIC_FIELD_STATUS_NOT_FOUND,
    INVALID_USER_ACCOUNT,
    TOPIC_FIELD_STATUS_ADDED,
    INVALID_FIELD_STATUS_CATEGORY,
    TOPIC_FIELD_STATUS_UPDATED,
    TOPIC_FIELD_STATUS_TITLE_SAVED,
    LANGUAGE_NOT_SUPPORTED,
    TOPIC_FIELD_STATUS_ACCOUNT_NOT_FOUND,
    TOPIC_FIELD_STATUS_DELETED,
    TOPIC_FIELD_STATUS_USED,
    TITLE_NOT_DEFINED,
    INVALID_STATUS_ICON,
    STATUS_TITLE_ALREADY_USED,

}
