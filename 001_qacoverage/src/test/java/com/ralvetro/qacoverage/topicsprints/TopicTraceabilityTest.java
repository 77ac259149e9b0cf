/*
 * Checks links between topics. Each test starts with a fresh project holding one requirement, one
 * test case and one backlog topic, and every link in these tests starts from the requirement.
 * linkType picks a seeded link type id from the account's listing, link posts one link and returns
 * the body for the expected status, and count reads how many links a topic has. The last test
 * makes its own link types to show that a type in use can't be deleted.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * H10: links between topics.
 */
class TopicTraceabilityTest extends TopicFixtureTestBase {

	Project project;
	String requirement;
	String testCase;
	String backlog;

	@BeforeEach
	void topics() {
		fixture();
		project = newProject();
		requirement = newTopic(project, "REQUIREMENT", "Users log in");
		testCase = newTopic(project, "TEST_CASE", "Login works");
		backlog = newTopic(project, "BACKLOG", "Login page");
	}

	/** The seeded link type of the given kind that allows the category. */
	String linkType(String kind, String category) {
		// Takes the first default type of the given kind whose categories contain the category,
		// matched as a quoted string in the JSON text; a null category accepts any. get() throws
		// if nothing matches.
		return StreamSupport.stream(api(HttpMethod.GET, "/api/topic-link-type/account/" + ACCOUNT + "/all", null, 200).spliterator(), false)
				.filter(t -> t.get("linkType").asText().equals(kind) && t.get("isDefault").asBoolean()
						&& (category == null || t.get("topicCategories").toString().contains("\"" + category + "\"")))
				.findFirst().get().get("id").asText();
	}

	JsonNode link(String type, String target, String category, int status) {
		// The request is always sent from the requirement, with one target topic and the category
		// the type must allow.
		return api(HttpMethod.POST, "/api/topic-traceability/topic/" + requirement + "/link",
				Map.of("topicLinkTypeId", type, "topicsIds", List.of(target), "topicCategory", category), status);
	}

	int count(String topic) {
		return api(HttpMethod.GET, "/api/topic-traceability/account/" + ACCOUNT + "/topic/" + topic + "/count", null, 200).get("total").asInt();
	}

	@Test
	void linksARequirementToATestCase() {
		// A successful link answers an array whose first element carries the new link's id.
		String link = link(linkType("QACOVERAGE_LINK", "TEST_CASE"), testCase, "TEST_CASE", 201).get(0).get("id").asText();
		JsonNode fromRequirement = api(HttpMethod.GET, "/api/topic-traceability/topic/" + requirement + "?page=1&limit=10", null, 200);
		assertEquals(testCase, fromRequirement.get("linkedTopicData").get(0).get("topic").get("id").asText());
		// The link is seen from both ends under the same id, each end pointing at the other topic.
		JsonNode fromTestCase = api(HttpMethod.GET, "/api/topic-traceability/topic/" + testCase + "?page=1&limit=10", null, 200);
		assertEquals(link, fromTestCase.get("linkedTopicData").get(0).get("id").asText());
		assertEquals(requirement, fromTestCase.get("linkedTopicData").get(0).get("topic").get("id").asText());
		// The requirement's history still lists the link once the test case is deleted.
		api(HttpMethod.DELETE, "/api/topic/test_case/project/" + project.id() + "/folder/" + project.folders().get("TEST_CASE"), Map.of("topicIds", List.of(testCase)), 200);
		JsonNode history = api(HttpMethod.GET, "/api/topic-history/topic/" + requirement + "?page=1&limit=10", null, 200).get("topicFieldHistoryDataList");
		// The TOPIC_LINK_ADD history entry remains, but its linkedTopicKey is empty once the test
		// case is gone.
		assertEquals("", find(history, "actionType", "TOPIC_LINK_ADD").get("actionData").get("linkedTopicKey").asText());
		// Between two requirements, the linked one shows the linker with the reverse title.
		String other = newTopic(project, "REQUIREMENT", "Users log out");
		link(linkType("QACOVERAGE_LINK", "REQUIREMENT"), other, "REQUIREMENT", 201);
		JsonNode fromOther = api(HttpMethod.GET, "/api/topic-traceability/topic/" + other + "?page=1&limit=10", null, 200).get("linkedTopicData").get(0);
		// The reverse title here is "Covered By".
		assertEquals(List.of(requirement, "Covered By"), List.of(fromOther.get("topic").get("id").asText(), fromOther.get("linkTitle").asText()));
	}

	@Test
	void linkRules() {
		String coveredBy = linkType("QACOVERAGE_LINK", "TEST_CASE");
		String link = link(coveredBy, testCase, "TEST_CASE", 201).get(0).get("id").asText();
		// A repeated link answers 401 TOPICS_ALREADY_LINKED.
		assertEquals("TOPICS_ALREADY_LINKED", link(coveredBy, testCase, "TEST_CASE", 401).get("statusMessage").asText());
		// A test-case type used for a backlog topic answers 400, and so does a JIRA_LINK type or
		// an unknown target id.
		assertEquals("TOPIC_LINK_TYPE_DOES_NOT_CONTAIN_TOPIC_CATEGORY", link(coveredBy, backlog, "BACKLOG", 400).get("statusMessage").asText());
		assertEquals("INVALID_TOPIC_LINK_TYPE", link(linkType("JIRA_LINK", null), backlog, "BACKLOG", 400).get("statusMessage").asText());
		assertEquals("INVALID_TOPICS_LINKED", link(coveredBy, UUID.randomUUID().toString(), "TEST_CASE", 400).get("statusMessage").asText());

		String related = linkType("QACOVERAGE_LINK", "BACKLOG");
		api(HttpMethod.POST, "/api/topic-traceability/topic/" + requirement + "/link", Map.of("topicLinkTypeId", related, "topicsIds", List.of(backlog),
				"topicCategory", "BACKLOG"), 201);
		// The requirement now has two links, one to the test case and one to the backlog topic.
		assertEquals(2, count(requirement));
		// Retyping the link to the backlog type makes the test case side show that type's color.
		api(HttpMethod.PATCH, "/api/topic-traceability/" + link + "/link-type", Map.of("topicLinkTypeId", related, "topicCategory", "BACKLOG"), 200);
		JsonNode linked = find(api(HttpMethod.GET, "/api/topic-traceability/topic/" + testCase + "?page=1&limit=10", null, 200).get("linkedTopicData"),
				"id", link);
		assertEquals(find(api(HttpMethod.GET, "/api/topic-link-type/account/" + ACCOUNT + "/all", null, 200), "id", related).get("color").asText(),
				linked.get("linkColor").asText());
		// After unlinking, the test case has no links and the requirement keeps only its backlog
		// link.
		api(HttpMethod.DELETE, "/api/topic-traceability/" + link + "/unlink", null, 200);
		assertEquals(0, count(testCase));
		assertEquals(1, count(requirement));
	}

	@Test
	void aLinkTypeInUseStaysAndTheOrdersWithIt() {
		// A random title prefix, so the two new types can be picked out among the account's
		// others.
		String title = "Checks" + UUID.randomUUID();
		for (String name : List.of(title + "-1", title + "-2")) {
			api(HttpMethod.POST, "/api/topic-link-type", Map.of("titles", List.of(Map.of("title", name, "reverseTitle", name + " by", "language", "EN")),
					"accountName", ACCOUNT, "avatarKey", "DEFAULT_1", "color", "#654321", "isActive", true, "linkType", "QACOVERAGE_LINK",
					"topicCategories", List.of("TEST_CASE")), 201);
		}
		// Each call re-reads the listing and keeps the two types made here, in listing order.
		Supplier<List<JsonNode>> added = () -> StreamSupport.stream(api(HttpMethod.GET, "/api/topic-link-type/account/" + ACCOUNT + "/all", null, 200)
				.spliterator(), false).filter(t -> t.get("titles").get(0).get("title").asText().startsWith(title)).toList();
		List<String> orders = added.get().stream().map(t -> t.get("order").asText()).toList();
		String used = added.get().get(0).get("id").asText();
		// Linking with the first new type puts it in use. Deleting it then answers 401, and both
		// types keep their orders.
		link(used, testCase, "TEST_CASE", 201);
		assertEquals("TOPIC_LINK_TYPE_USED", error(HttpMethod.DELETE, "/api/topic-link-type?ids=" + used, null, 401));
		assertEquals(orders, added.get().stream().map(t -> t.get("order").asText()).toList());
	}
}
