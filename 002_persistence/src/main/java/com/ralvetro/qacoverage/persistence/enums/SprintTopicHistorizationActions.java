/*
 * Actions recorded in a sprint topic's history: added, removed, completed, not completed.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintTopicHistorizationActions {
    REMOVED_FROM_SPRINT,
    ADDED_TO_SPRINT,
    COMPLETED,
    NOT_COMPLETED
}
