/*
 * Covers the life of a single topic over HTTP: create, read, edit and delete, category rules,
 * versions, and sub-topics with their own rules. Every test starts from a project with a fresh
 * unique key, so keys such as KEY-TC1 and KEY-ST1 can be asserted exactly. Each error case sends
 * one invalid request and checks both the HTTP status and the message code.
 */
package com.ralvetro.qacoverage.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * H1 topic create, read, edit, delete and versions; H2 sub-topics.
 */
@SuppressWarnings("unchecked")
class TopicsTest extends ProjectsTestBase {

	@Test
	void topicIsCreatedReadEditedAndDeleted() {
		String key = unique("T");
		String project = project(key);
		String folder = folder(project, "TEST_CASE");
		Map<String, Object> topic = topic(folder, "test_case", "Login works");
		// The first topic in a new project always gets number 1 after the category prefix.
		assertEquals(key + "-TC1", topic.get("key"));
		String url = "/api/topic/" + topic.get("id") + "/test_case";
		assertEquals(List.of("Login works"), value(body(send(GET, url, null)), "TITLE_FIELD"));
		// The PATCH answers with the edited topic, so its new title is checked without a separate
		// read.
		Map<String, Object> edited = expect(200, null, send(PATCH, url, Map.of("topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of("Login fails"))))));
		assertEquals(List.of("Login fails"), value(edited, "TITLE_FIELD"));
		expect(200, null, send(DELETE, "/api/topic/test_case/project/" + project + "/folder/" + folder, Map.of("topicIds", List.of(topic.get("id")))));
		expect(404, "TOPIC_NOT_FOUND", send(GET, url, null));
	}

	@Test
	void topicRulesInEveryCategory() {
		String key = unique("T");
		String project = project(key);
		for (String category : CATEGORIES) {
			// Each category numbers its topics with its own prefix, so the first topic of each is
			// number 1.
			String prefix = Map.of("TEST_CASE", "TC", "REQUIREMENT", "RQ", "BACKLOG", "TK", "TEST_RUN", "TR").get(category);
			assertEquals(key + "-" + prefix + "1", topic(folder(project, category), category, category).get("key"));
		}
		String folder = folder(project, "TEST_CASE");
		String url = "/api/topic/test_case/folder/" + folder;
		// Only the status field is sent, so the required title is missing; the next request sends
		// the title with an empty value list, which counts as missing too.
		expect(400, "MISSING_REQUIRED_FIELDS", send(POST, url, Map.of("topicTypeId", TYPES.get("TEST_CASE"),
				"topicFields", List.of(Map.of("fieldId", statusField, "fieldValues", List.of(statusValue))))));
		expect(400, "MISSING_REQUIRED_FIELDS", send(POST, url, Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFields",
				List.of(Map.of("fieldId", titleField, "fieldValues", List.of()), Map.of("fieldId", statusField, "fieldValues", List.of(statusValue))))));
		// The topic type must match the category in the URL: a requirement type, a sub-topic type
		// and an unknown category are all refused.
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, url, topicBody(TYPES.get("REQUIREMENT"), "x")));
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, url, topicBody(TYPES.get(SUB), "x")));
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, "/api/topic/sprint_x/folder/" + folder, topicBody(TYPES.get("TEST_CASE"), "x")));
		// The status field is given a field id instead of one of its values, which is refused as
		// invalid field data rather than as a missing field.
		expect(400, "INVALID_FIELDS_DATA", send(POST, url, Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFields",
				List.of(Map.of("fieldId", titleField, "fieldValues", List.of("x")), Map.of("fieldId", statusField, "fieldValues", List.of(titleField))))));
		// A project id put where the folder id goes matches no folder, so the answer is 404.
		expect(404, "TOPIC_FOLDER_NOT_FOUND", send(POST, "/api/topic/test_case/folder/" + project, topicBody(TYPES.get("TEST_CASE"), "x")));
		String topic = (String) topic(folder, "test_case", "x").get("id");
		expect(400, "MISSING_REQUIRED_FIELDS", send(PATCH, "/api/topic/" + topic + "/test_case", Map.of("topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of())))));
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(PATCH, "/api/topic/" + topic + "/requirement", Map.of("topicFields", List.of())));
	}

	@Test
	void versionsAreIncrementedReadAndDeletedTogether() {
		String key = unique("T");
		String project = project(key);
		String folder = folder(project, "TEST_CASE");
		Map<String, Object> topic = topic(folder, "test_case", "v1 title");
		// A script step is added before the increment, so the later check shows that the step was
		// copied into the new version.
		expect(200, null, send(POST, "/api/topic-test-script/" + topic.get("id") + "/step", Map.of("description", "open", "data", "d", "expectedResult", "e", "after", "last")));
		String versions = "/api/topic/" + account + "/test_case/" + topic.get("key");
		// Incrementing answers with the new version number, 2, and allVersions then lists the
		// versions newest first.
		assertEquals(Map.of("version", 2), expect(201, null, send(POST, "/api/topic/increment/" + topic.get("id") + "/test_case", null)));
		assertEquals(List.of(2, 1), body(send(GET, versions + "/allVersions", null)).get("versions"));
		Map<String, Object> second = body(send(GET, versions + "/2", null));
		// The new version starts as a copy of the first one, title included.
		assertEquals(List.of("v1 title"), value(second, "TITLE_FIELD"));
		// the new version has its own copy of the test script
		Object steps = body(send(GET, "/api/topic-test-script/" + second.get("id"), null)).get("scriptSteps");
		assertEquals(List.of("open"), ((List<Map<String, Object>>) steps).stream().map(s -> s.get("description")).collect(java.util.stream.Collectors.toList()));
		// Editing version 2 leaves version 1's title untouched, so the two versions are separate
		// records.
		send(PATCH, "/api/topic/" + second.get("id") + "/test_case", Map.of("topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of("v2 title")))));
		assertEquals(List.of("v1 title"), value(body(send(GET, versions + "/1", null)), "TITLE_FIELD"));
		assertEquals(List.of("v2 title"), value(body(send(GET, versions + "/2", null)), "TITLE_FIELD"));
		// deleting one version deletes them all
		expect(200, null, send(DELETE, "/api/topic/test_case/project/" + project + "/folder/" + folder, Map.of("topicIds", List.of(topic.get("id")))));
		expect(404, "TOPIC_NOT_FOUND", send(GET, versions + "/allVersions", null));
	}

	@Test
	void subTopicIsAddedAndListed() {
		String key = unique("T");
		Map<String, Object> parent = topic(folder(project(key), "TEST_CASE"), "test_case", "parent");
		Map<String, Object> sub = expect(201, null, send(POST, "/api/topic/test_case/" + parent.get("id") + "/sub-topic", topicBody(TYPES.get(SUB), "step")));
		// Sub-topics are numbered by their own ST counter in the project, starting at 1.
		assertEquals(key + "-ST1", sub.get("key"));
		Map<String, Object> list = body(send(GET, "/api/topic/test_case/" + parent.get("id") + "/sub-topics?page=1&limit=10", null));
		assertEquals(1, list.get("total"));
		assertEquals(sub.get("id"), ((List<Map<String, Object>>) list.get("topics")).get(0).get("id"));
	}

	@Test
	void subTopicRules() {
		String project = project(unique("T"));
		String folder = folder(project, "TEST_CASE");
		String parent = (String) topic(folder, "test_case", "parent").get("id");
		String other = (String) topic(folder, "test_case", "other").get("id");
		String subs = "/api/topic/test_case/" + parent + "/sub-topic";
		// Only the sub-topic type is accepted here, and a sub-topic without fields is refused for
		// its missing title.
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, subs, topicBody(TYPES.get("TEST_CASE"), "x")));
		expect(400, "MISSING_REQUIRED_FIELDS", send(POST, subs, Map.of("topicTypeId", TYPES.get(SUB), "topicFields", List.of())));
		String first = (String) expect(201, null, send(POST, subs, topicBody(TYPES.get(SUB), "a"))).get("id");
		String second = (String) expect(201, null, send(POST, subs, topicBody(TYPES.get(SUB), "b"))).get("id");
		String third = (String) expect(201, null, send(POST, subs, topicBody(TYPES.get(SUB), "c"))).get("id");

		// Moving the first sub-topic to another parent gives that parent one sub-topic.
		expect(201, "SUB_TOPIC_MOVED", send(PATCH, "/api/topic/test_case/move/sub-topic/" + first, Map.of("topicId", other)));
		assertEquals(1, body(send(GET, "/api/topic/test_case/" + other + "/sub-topics?page=1&limit=10", null)).get("total"));
		expect(200, "TOPIC_DELETED", send(DELETE, "/api/topic/test_case/sub-topic?ids=" + second, null));
		List<Map<String, Object>> left = (List<Map<String, Object>>) body(send(GET, "/api/topic/test_case/" + parent + "/sub-topics?page=1&limit=10", null)).get("topics");
		// After one sub-topic is moved and another deleted, only the third is left, and its order
		// is renumbered to 1.
		assertEquals(List.of(third), left.stream().map(t -> t.get("id")).collect(java.util.stream.Collectors.toList()));
		assertEquals(1, left.get(0).get("order"));

		// deleting a topic deletes its sub-topics
		expect(200, null, send(DELETE, "/api/topic/test_case/project/" + project + "/folder/" + folder, Map.of("topicIds", List.of(parent))));
		expect(404, "TOPIC_NOT_FOUND", send(GET, "/api/topic/" + third + "/test_case", null));
	}
}
