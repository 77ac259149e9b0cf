/*
 * Lists the kinds of change that can be recorded against a topic. They are grouped as general
 * topic actions, test-case script and step edits, test-run case and step updates (including
 * webhook-driven ones), links, attachments and comments. The constants carry no data, so they can
 * only be told apart by identity or name.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicFieldHistoryActions {

    TOPIC_CREATION,
    TOPIC_EDITION,
    TOPIC_CLONE,
    TOPIC_EXPORT,
    TOPIC_TYPE_EDITION,
    SUB_TOPIC_ADD,
    SUB_TOPIC_DELETE,
    TOPIC_MOVE_TO_FOLDER,
    TOPIC_MOVE_TO_PROJECT,

    // Test case
    TEST_SCRIPT_TYPE,
    TEST_STEP_ADD,
    TEST_STEP_EDIT,
    TEST_STEP_DELETE,
    TEST_STEP_CLONE,

    // Test run
    TEST_RUN_TEST_CASE_ADD,
    TEST_RUN_TEST_CASE_DELETE,
    TEST_RUN_TEST_CASE_STATUS,
    TEST_RUN_TEST_CASE_ACTUAL_RESULT,
    TEST_RUN_TEST_CASE_TIME,
    TEST_RUN_TEST_CASE_STEP_STATUS,
    TEST_RUN_TEST_CASE_STEP_ACTUAL_RESULT,
    TEST_RUN_TEST_CASE_WEBHOOK_UPDATE,
    TEST_RUN_TEST_CASE_STEP_WEBHOOK_UPDATE,

    // links
    TOPIC_LINK_ADD,
    TOPIC_LINK_DELETE,
    TOPIC_LINK_UPDATE,

    // Attachment
    TOPIC_ATTACHMENT_ADD,
    TOPIC_ATTACHMENT_DELETE,

    // Comments
    TOPIC_COMMENT_ADD,
    TOPIC_COMMENT_DELETE,
    TOPIC_COMMENT_EDIT,
    ;

}
