/*
 * Default gadget fields, each flagged by whether it relates to a test run; both test case fields
 * are flagged and the topic creator field is not.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum GadgetDefaultFieldTypes {
    TEST_CASE_ASSIGNED_TO(true),
    TEST_CASE_EXECUTED_BY(true),
    TOPIC_CREATED_BY(false);

    private boolean isRelatedToTestRun;

    GadgetDefaultFieldTypes(boolean isRelatedToTestRun) {
        this.isRelatedToTestRun = isRelatedToTestRun;
    }

    public boolean isRelatedToTestRun() {
        return isRelatedToTestRun;
    }

    /**
     * Each enum constant is one shared instance, so this changes the flag for every user of that
     * constant in the running JVM.
     */
    public void setRelatedToTestRun(boolean relatedToTestRun) {
        isRelatedToTestRun = relatedToTestRun;
    }
}
