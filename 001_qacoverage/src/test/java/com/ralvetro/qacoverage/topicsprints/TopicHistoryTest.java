/*
 * Checks the history list of a single topic. A new topic shows only its creation, and keyword
 * search, paging and errors stay limited to the topic named in the path.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * H8: the field history of a topic.
 */
class TopicHistoryTest extends TopicFixtureTestBase {

	/**
	 * Builds the history URL for a first page of ten. A non-empty query must start with &.
	 */
	String history(String topic, String query) {
		return "/api/topic-history/topic/" + topic + "?page=1&limit=10" + query;
	}

	@Test
	void listsTheHistoryOfATopic() {
		fixture();
		String topic = newTopic(newProject(), "REQUIREMENT", "Audit trail");
		JsonNode history = api(HttpMethod.GET, history(topic, ""), null, 200);
		// Setting the title and status at creation gives one entry, not one per field.
		assertEquals(1, history.get("total").asInt());
		assertEquals("TOPIC_CREATION", history.get("topicFieldHistoryDataList").get(0).get("actionType").asText());
	}

	@Test
	void keywordSearchStaysInTheTopic() {
		fixture();
		Project project = newProject();
		String first = newTopic(project, "BACKLOG", "First");
		String second = newTopic(project, "BACKLOG", "Second");
		// The first topic gets one comment and the second gets two. A search that leaked across
		// topics would count three for the first.
		for (String topic : new String[] { first, second, second }) {
			api(HttpMethod.POST, "/api/topic-comment/topic/" + topic + "/field/" + FIX.get("ACTIVITY_COMMENT"), Map.of("comment", "c"), 201);
		}
		JsonNode found = api(HttpMethod.GET, history(first, "&search=COMMENT"), null, 200);
		assertEquals(1, found.get("total").asInt());
		assertEquals("TOPIC_COMMENT_ADD", found.get("topicFieldHistoryDataList").get(0).get("actionType").asText());
		assertEquals(2, api(HttpMethod.GET, history(second, "&search=COMMENT"), null, 200).get("total").asInt());
		// The search also matches the author's name; page and total differ when the page is smaller.
		JsonNode page = api(HttpMethod.GET, history(second, "&search=Admin").replace("limit=10", "limit=2"), null, 200);
		// Three entries are the creation plus the two comments, all made by the admin. With a
		// limit of 2, only two come back.
		assertEquals(3, page.get("total").asInt());
		assertEquals(2, page.get("topicFieldHistoryDataList").size());

		// A project id is well formed but names no topic, so the answer is 404. An ill-formed id
		// gets 400 instead.
		assertEquals("TOPIC_NOT_FOUND", error(HttpMethod.GET, history(project.id(), ""), null, 404));
		assertEquals("INVALID_DATA", error(HttpMethod.GET, history("not-an-id", ""), null, 400));
	}
}
