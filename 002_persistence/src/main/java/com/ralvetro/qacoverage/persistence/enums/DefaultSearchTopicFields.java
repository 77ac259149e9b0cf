/*
 * Default fields for topic search: key, creator and type.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum DefaultSearchTopicFields {
    TOPIC_KEY,
    CREATED_BY,
    TOPIC_TYPE
}
