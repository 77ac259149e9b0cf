/*
 * Topic categories, each with a default display title; for example, TEST_RUN gives "Test Run".
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicCategories {
    TEST_CASE("Test Case"),
    REQUIREMENT("Requirement"),
    TEST_RUN("Test Run"),
    BACKLOG("Backlog"),
    SPRINT("Sprint");

    private String defaultTitle;

    TopicCategories(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }
}
