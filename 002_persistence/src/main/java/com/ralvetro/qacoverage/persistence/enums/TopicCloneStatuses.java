/*
 * Progress states of a topic clone: in progress, terminated, failed.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicCloneStatuses {
    IN_PROGRESS,
    TERMINATED,
    FAILED
}
