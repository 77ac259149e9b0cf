/*
 * Sprint sources, each holding the name of a TopicCategories constant; for example,
 * TEST_CASE_SPRINT holds TEST_CASE.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintSources {
    BACKLOG_SPRINT("BACKLOG"),
    TEST_CASE_SPRINT("TEST_CASE"),
    REQUIREMENT_SPRINT("REQUIREMENT");

    private String topicCategory;

    public String getTopicCategory() {
        return topicCategory;
    }

    SprintSources(String topicCategory) {
        this.topicCategory = topicCategory;
    }
}
