/*
 * Built-in topic fields, each tagged with the names of the topic categories it applies to; the
 * names match TopicCategories constants.
 */
package com.ralvetro.qacoverage.persistence.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum DefaultTopicFields {
    TOPIC_KEY("TEST_CASE", "REQUIREMENT", "BACKLOG", "TEST_RUN"),
    CREATED_BY("TEST_CASE", "REQUIREMENT", "BACKLOG", "TEST_RUN"),
    TOPIC_VERSION("TEST_CASE", "REQUIREMENT"),
    METRICS("TEST_RUN"),
    LINKED_REQUIREMENT("TEST_CASE", "BACKLOG"),
    LINKED_TEST_CASE("REQUIREMENT", "BACKLOG"),
    LINKED_TICKET("TEST_CASE", "REQUIREMENT"),
    LINKED_JIRA("TEST_CASE", "REQUIREMENT", "BACKLOG"),
    LINKED_AZURE_DEVOPS("TEST_CASE", "REQUIREMENT", "BACKLOG");

    private String[] topicCategories;

    DefaultTopicFields(String... topicCategories) {
        this.topicCategories = topicCategories;
    }

    public String[] getTopicCategories() {
        return topicCategories;
    }

    /**
     * Filters this field's categories for ones equal to the argument, giving a one-element list
     * when it applies and an empty one otherwise. For example, METRICS with "TEST_RUN" gives
     * [TEST_RUN], and METRICS with "BACKLOG" gives [].
     */
    public List<String> getDefaultTopicFields(String topicCategory) {
        return Arrays.stream(topicCategories).filter(cat -> cat.equals(topicCategory)).collect(Collectors.toList());
    }
}
