/*
 * Covers a test case's script over HTTP: steps are added, reordered, cloned and deleted, the
 * script type is switched, and history and executions are read. A fresh project and test-case
 * topic are created before each test. addStep posts a step with fixed data and expected result at
 * a given position and returns the whole updated step list. descriptions flattens that list to
 * order-plus-description strings such as "2login" for compact comparison.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * H6: test scripts of test cases and their execution history.
 */
class TestScriptTest extends TopicFixtureTestBase {

	Project project;
	String testCase;

	@BeforeEach
	void testCase() {
		fixture();
		project = newProject();
		testCase = newTopic(project, "TEST_CASE", "Checkout");
	}

	JsonNode addStep(String description, String after) {
		return api(HttpMethod.POST, "/api/topic-test-script/" + testCase + "/step",
				Map.of("description", description, "data", "d", "expectedResult", "e", "after", after), 200).get("scriptSteps");
	}

	static List<String> descriptions(JsonNode steps) {
		// Steps keep the response order, so both the position and the order value are checked at
		// once.
		return StreamSupport.stream(steps.spliterator(), false).map(s -> s.get("order").asInt() + s.get("description").asText()).toList();
	}

	@Test
	void writesStepByStepScriptAndListsExecutions() {
		addStep("open", "last");
		addStep("pay", "last");
		// The inner call runs first, and its get(0) is "open", not "confirm", so "login" lands
		// after "open" and pushes "pay" and "confirm" down.
		JsonNode steps = addStep("login", addStep("confirm", "last").get(0).get("id").asText());
		assertEquals(List.of("1open", "2login", "3pay", "4confirm"), descriptions(steps));
		// steps.get(3) is "confirm"; moving it first renumbers every other step.
		api(HttpMethod.PATCH, "/api/topic-test-script/" + steps.get(3).get("id").asText(), Map.of("after", "first"), 200);
		JsonNode script = api(HttpMethod.GET, "/api/topic-test-script/" + testCase, null, 200);
		assertEquals("STEP_BY_STEP", script.get("scriptType").asText());
		assertEquals(List.of("1confirm", "2open", "3login", "4pay"), descriptions(script.get("scriptSteps")));

		JsonNode executions = api(HttpMethod.GET, "/api/test-case/" + testCase + "/executions?page=1&limit=10", null, 200);
		// No run has executed this test case, so the history is empty.
		assertEquals(0, executions.get("total").asInt());
	}

	@Test
	void stepRulesAndScriptTypeChange() {
		// As above, get(0) is "a", so "b" is placed right after it, giving [a, b].
		JsonNode steps = addStep("b", addStep("a", "last").get(0).get("id").asText());
		String first = steps.get(0).get("id").asText();
		String second = steps.get(1).get("id").asText();
		// Moving "b" after "a", where it already sits, is refused.
		assertEquals("INVALID_TEST_STEP_POSITION", error(HttpMethod.PATCH, "/api/topic-test-script/" + second, Map.of("after", first), 400));
		// A step without data and expectedResult is refused.
		assertEquals("INVALID_DATA", error(HttpMethod.POST, "/api/topic-test-script/" + testCase + "/step", Map.of("description", "x", "after", "last"), 400));
		// first belongs to the other test case's script, so it cannot anchor a step here.
		assertEquals("TOPIC_TEST_SCRIPT_MISMATCH", error(HttpMethod.POST, "/api/topic-test-script/" + newTopic(project, "TEST_CASE", "Refund") + "/step",
				Map.of("description", "x", "data", "d", "expectedResult", "e", "after", first), 400));
		// The clone copies "a", and deleting the original leaves the copy, so the list again reads
		// 1a, 2b.
		api(HttpMethod.POST, "/api/topic-test-script/step/clone/" + first, null, 200);
		api(HttpMethod.DELETE, "/api/topic-test-script/step/" + first, null, 200);
		assertEquals(List.of("1a", "2b"), descriptions(api(HttpMethod.GET, "/api/topic-test-script/" + testCase, null, 200).get("scriptSteps")));

		// Another script type replaces the steps, and the history keeps the change.
		api(HttpMethod.PUT, "/api/topic-test-script/" + testCase + "/plain-text", Map.of("scriptText", "pay by card"), 200);
		JsonNode script = api(HttpMethod.GET, "/api/topic-test-script/" + testCase, null, 200);
		// Switching to plain text keeps the text and removes all steps.
		assertEquals(List.of("PLAIN_TEXT", "pay by card", "0"), List.of(script.get("scriptType").asText(), script.get("scriptText").asText(),
				String.valueOf(script.get("scriptSteps").size())));
		// The history is searched by action type, and the entry records the new script type.
		JsonNode change = find(api(HttpMethod.GET, "/api/topic-history/topic/" + testCase + "?page=1&limit=50&search=TEST_SCRIPT_TYPE", null, 200)
				.get("topicFieldHistoryDataList"), "actionType", "TEST_SCRIPT_TYPE");
		assertEquals("PLAIN_TEXT", change.get("actionData").get("toTestScriptType").asText());

		String requirement = newTopic(project, "REQUIREMENT", "Pay");
		// A requirement is not a test case, so both the script and the executions lookup refuse
		// it.
		assertEquals("WRONG_TOPIC_TYPE_CATEGORY_USED", error(HttpMethod.GET, "/api/topic-test-script/" + requirement, null, 400));
		assertEquals("WRONG_TOPIC_TYPE_CATEGORY_USED", error(HttpMethod.GET, "/api/test-case/" + requirement + "/executions?page=1&limit=5", null, 400));
		// A project id is no topic, so the lookup answers 404.
		assertEquals("TOPIC_NOT_FOUND", error(HttpMethod.GET, "/api/test-case/" + project.id() + "/executions?page=1&limit=5", null, 404));
	}
}
