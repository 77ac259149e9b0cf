/*
 * Names the error outcomes for topic list view requests: invalid data, unknown or undefined
 * fields, fields not supported in a list view, and column order rules.
 */
package com.ralvetro.qacoverage.rest.topic.list.view.dto;

public enum TopicListViewControllerResponseMessages {
    INVALID_DATA,
    DEFAULT_FIELD_NOT_FOUND,
    DEFAULT_FIELD_NOT_DEFINED_FOR_THIS_TOPIC_CATEGORY,
    TOPIC_FIELD_NOT_FOUND,
    TOPIC_FIELD_NOT_DEFIND_IN_THIS_PROJECT_TOPIC_CATEGORY_SCREENS,
    COLUMNS_SHOULD_HAVE_DISTINCT_ORDERS,
    COLUMNS_SHOULD_HAVE_ORDERED_ORDERS,
    TOPIC_FIELD_NOT_SUPPORTED_IN_LSIT_VIEW
}
