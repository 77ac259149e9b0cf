/*
 * Maps each topic type category to a base category name. Each SUB_CATEGORY_ constant shares its
 * parent's name; for example, SUB_CATEGORY_BACKLOG yields "BACKLOG".
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicTypeCategories {
	TEST_CASE("TEST_CASE"),
	REQUIREMENT("REQUIREMENT"),
	BACKLOG("BACKLOG"),
	SUB_CATEGORY_BACKLOG("BACKLOG"),
	SUB_CATEGORY_REQUIREMENT("REQUIREMENT"),
	SUB_CATEGORY_TEST_CASE("TEST_CASE"),
	TEST_RUN("TEST_RUN");

	String topicCategoryName;

	TopicTypeCategories(String topicCategoryName) {
		this.topicCategoryName = topicCategoryName;
	}
	
	public String getTopicCategoryName() {
		return topicCategoryName;
	}
}
