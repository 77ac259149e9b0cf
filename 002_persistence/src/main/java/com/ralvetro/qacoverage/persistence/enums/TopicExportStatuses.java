/*
 * Progress states of a topic export: in progress, terminated, failed.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicExportStatuses {
    IN_PROGRESS,
    TERMINATED,
    FAILED
}
