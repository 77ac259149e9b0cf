/*
 * Kinds of Jenkins job: a pipeline, or a test execution.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum JenkinsJobTypes {
    PIPELINE,
    TEST_EXECUTION
}
