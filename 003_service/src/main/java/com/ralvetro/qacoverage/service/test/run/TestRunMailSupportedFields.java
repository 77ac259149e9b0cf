/*
 * Ten field names a test-run mail supports, covering run-level details and per-test-case results.
 */
package com.ralvetro.qacoverage.service.test.run;

public enum TestRunMailSupportedFields {

    TEST_RUN_ID,
    TEST_RUN_TITLE,
    FOLDER,
    EXECUTED_BY,
    EXECUTED_AT,
    TEST_ACTUAL_RESULT,
    TEST_CASE_ID,
    TEST_CASE_TITLE,
    TEST_RESULT_STATUS,
    ASSIGNEE

}
