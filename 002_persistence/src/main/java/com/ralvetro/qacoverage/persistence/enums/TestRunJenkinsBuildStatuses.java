/*
 * Jenkins build states tracked for a test run, from not run to unstable.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TestRunJenkinsBuildStatuses {
    NOT_RUN,
    PENDING,
    BUILDING,
    FAILURE,
    SUCCESS,
    CANCELLED,
    ABORTED,
    REBUILDING,
    UNSTABLE
}
