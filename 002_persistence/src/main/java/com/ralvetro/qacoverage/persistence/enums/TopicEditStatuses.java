/*
 * Progress states of a topic edit: in progress, terminated, failed.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicEditStatuses {
    IN_PROGRESS,
    TERMINATED,
    FAILED
}
