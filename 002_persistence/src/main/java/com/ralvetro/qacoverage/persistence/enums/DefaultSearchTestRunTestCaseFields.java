/*
 * Default search fields for test cases within a test run.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum DefaultSearchTestRunTestCaseFields {
    TOPIC_TITLE,
    TC_STATUS,
    TC_ASSIGNEE,
    TOPIC_KEY
}
