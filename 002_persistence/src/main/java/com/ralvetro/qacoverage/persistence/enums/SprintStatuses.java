/*
 * Sprint lifecycle states: created, started, completed.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintStatuses {
    CREATED,
    STARTED,
    COMPLETED
}
