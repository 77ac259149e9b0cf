/*
 * Drives the test-run webhook over HTTP. webhookConnection creates a webhook key that maps pass,
 * fail and pending to the fixture's PASS, FAIL and NOT RUN results, then cuts the key out of the
 * listed webhook URL. A project is bound to that key by PATCH. After that, the key-scoped
 * endpoints list a run's cases, update their results in bulk and clone runs. The first test covers
 * binding, unbinding and creation errors. The second covers per-case and per-step answers of an
 * update, an asynchronous clone polled until it finishes, and refusals for a wrong key, an unknown
 * connection and an unknown run.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * K6: test-run webhook keys; G5: link a project to a webhook key; I6: the test-run webhook.
 */
@SuppressWarnings("unchecked")
class TestRunWebhookTest extends TestRunTestBase {

	@Test
	void createsAWebhookKeyAndLinksAProjectToIt() {
		// fixture() sets fx, which webhookConnection reads for the result status ids.
		fixture();
		Map<String, Object> hook = webhookConnection();
		// The titles echo the three statuses given at creation, in pass, fail, pending order.
		assertEquals(List.of("PASS", "FAIL", "NOT RUN"), List.of(hook.get("passStatusTitle"), hook.get("failStatusTitle"), hook.get("pendingStatusTitle")));
		String url = "/api/test-run-webhook-project-connection/project/" + fx.projectId;
		api(PATCH, url, Map.of("testRunWebhookConnectionId", hook.get("id")), 200);
		assertEquals(hook.get("id"), get(api(GET, url, null, 200), "testRunWebhookConnectionId"));
		// Unbinding answers 200 with a message, the GET after it shows no connection, and a second
		// unbinding answers 404.
		assertEquals("TEST_RUN_WEBHOOK_CONNECTION_PROJECT_REMOVED", message(api(DELETE, url, null, 200)));
		assertNull(get(api(GET, url, null, 200), "testRunWebhookConnectionId"));
		assertEquals("TEST_RUN_WEBHOOK_CONNECTION_PROJECT_NOT_FOUND", message(api(DELETE, url, null, 404)));
		// Names are unique per account, so reusing hook's name is refused even with valid status
		// ids.
		assertEquals("USED_NAME", message(api(POST, "/api/integration/test-run-webhook/connection/account/" + ACCOUNT, Map.of("name", hook.get("name"),
				"passStatusId", fx.results.get("PASS"), "failStatusId", fx.results.get("FAIL"), "pendingStatusId", fx.results.get("NOT RUN")), 400)));
		// fx.tc1 is a test case id, not a result status, so the pass status lookup fails with 404.
		assertEquals("TEST_RESULT_STATUS_NOT_FOUND", message(api(POST, "/api/integration/test-run-webhook/connection/account/" + ACCOUNT, Map.of("name",
				"Other" + fx.suffix, "passStatusId", fx.tc1, "failStatusId", fx.results.get("FAIL"), "pendingStatusId", fx.results.get("NOT RUN")), 404)));
	}

	@Test
	void updatesResultsAndClonesRunsThroughTheWebhook() throws InterruptedException {
		fixture();
		Map<String, Object> hook = webhookConnection();
		String key = (String) hook.get("key");
		// The project must be bound to this key, or the key-scoped calls below are refused.
		api(PATCH, "/api/test-run-webhook-project-connection/project/" + fx.projectId, Map.of("testRunWebhookConnectionId", hook.get("id")), 200);
		Map<String, String> run = newTestRun(fx.tc1, fx.tc2);
		// Key-scoped paths take the run's key, not its id, and the cases come back in run order.
		List<Map<String, Object>> cases = api(GET, "/api/test-run/webhook/" + key + "/" + run.get("key") + "/test-cases", null, 200);
		assertEquals(List.of(fx.tc1Key, fx.tc2Key), TestRunTest.field(cases, "testCaseId"));
		// Step numbers come back as strings starting at "1"; tc1 has exactly two steps.
		assertEquals(List.of("1", "2"), TestRunTest.field(get(cases.get(0), "testCaseSteps"), "testCaseStepNb"));

		// Three cases are sent. tc1 fails with a comment and three step updates; tc2 sends DONE,
		// which is none of the key's statuses; TC999 does not exist. The request as a whole still
		// answers 200, with one outcome per case.
		Map<String, Object> result = api(PATCH, "/api/test-run/webhook/" + key + "/update-test-result", Map.of("projectId", fx.projectKey, "testRunId",
				run.get("key"), "testCases", List.of(
						Map.of("testCaseId", fx.tc1Key, "testCaseResult", "FAIL", "testCaseComment", "broken", "testCaseSteps", List.of(
								Map.of("testCaseStepNb", "2", "testCaseStepResult", "PASS"), Map.of("testCaseStepNb", "3", "testCaseStepResult", "PASS"),
								Map.of("testCaseStepNb", "0", "testCaseStepResult", "PASS"))),
						Map.of("testCaseId", fx.tc2Key, "testCaseResult", "DONE", "testCaseSteps", List.of()),
						Map.of("testCaseId", fx.projectKey + "-TC999", "testCaseResult", "PASS", "testCaseSteps", List.of()))), 200);
		List<Map<String, Object>> answers = get(result, "testCases");
		assertEquals(List.of("SUCCESS", "FAIL", "FAIL"), TestRunTest.field(answers, "updateStatus"));
		assertEquals(List.of("[" + fx.tc2Key + "]_INVALID_STATUS", "[" + fx.projectKey + "-TC999]_NOT_FOUND"),
				TestRunTest.field(answers.subList(1, 3), "errorMessage"));
		// For tc1, step 2 is updated with no error, step 3 does not exist, and 0 is rejected as a
		// step number.
		assertEquals(Arrays.asList(null, "TC_STEP_NOT_FOUND", "INVALID_TC_STEP_NB"), TestRunTest.field(get(answers.get(0), "testCaseSteps"), "errorMessage"));
		cases = runCases(run.get("id"));
		// tc1 took FAIL, while tc2's rejected DONE left it at NOT RUN.
		assertEquals(List.of(fx.results.get("FAIL"), fx.results.get("NOT RUN")), TestRunTest.field(cases, "overallStatusId"));
		assertEquals("broken", cases.get(0).get("overallActualResult"));
		List<Map<String, Object>> steps = get(api(GET, "/api/test-run/test-case/" + cases.get(0).get("id"), null, 200), "steps");
		// Step 1 was not sent and keeps NOT RUN, while step 2 became PASS.
		assertEquals(List.of(fx.results.get("NOT RUN"), fx.results.get("PASS")), TestRunTest.field(steps, "stepStatusId"));
		// A case sent without a result is answered as an invalid status.
		result = api(PATCH, "/api/test-run/webhook/" + key + "/update-test-result", Map.of("projectId", fx.projectKey, "testRunId", run.get("key"),
				"testCases", List.of(Map.of("testCaseId", fx.tc2Key, "testCaseSteps", List.of()))), 200);
		assertEquals("[" + fx.tc2Key + "]_INVALID_STATUS", get(((List<Map<String, Object>>) get(result, "testCases")).get(0), "errorMessage"));

		// The id "last" names the project's latest run. The call answers 201 at once, with the new
		// run's id and the id of a clone status record.
		Map<String, Object> clone = api(POST, "/api/test-run/webhook/" + key + "/clone", Map.of("projectId", fx.projectKey, "id", "last"), 201);
		assertEquals(fx.projectKey, clone.get("newTestRunProjectId"));
		Map<String, Object> status = null;
		// Polls every 200 ms, at most 50 times (about 10 s), while no status has been read or it
		// is still IN_PROGRESS. If it never finishes, the next assertion fails.
		for (int i = 0; i < 50 && (status == null || "IN_PROGRESS".equals(status.get("topicCloneStatus"))); i++) {
			Thread.sleep(200);
			status = api(GET, "/api/test-run/webhook/" + key + "/clone/status/" + clone.get("testRunCloneStatusId"), null, 200);
		}
		assertEquals("TERMINATED", status.get("topicCloneStatus"));
		// The cloned run is reached through the same key-scoped path and holds both cases in the
		// original order.
		cases = api(GET, "/api/test-run/webhook/" + key + "/" + clone.get("newTestRunId") + "/test-cases", null, 200);
		assertEquals(List.of(fx.tc1Key, fx.tc2Key), TestRunTest.field(cases, "testCaseId"));

		// Another key, or a project linked to another key, is refused.
		String other = (String) webhookConnection().get("key");
		assertEquals("WRONG_WEBHOOK_KEY", get(api(PATCH, "/api/test-run/webhook/" + other + "/update-test-result", Map.of("projectId", fx.projectKey,
				"testRunId", run.get("key"), "testCases", List.of()), 400), "errorMessage"));
		// Key 123 matches no connection, so the clone is refused before any project lookup.
		assertEquals("TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND", message(api(POST, "/api/test-run/webhook/123/clone", Map.of("id", "last"), 400)));
		// An unknown run key answers 404, again in the errorMessage field.
		assertEquals("TEST_RUN_NOT_FOUND", get(api(PATCH, "/api/test-run/webhook/" + key + "/update-test-result", Map.of("projectId", fx.projectKey,
				"testRunId", fx.projectKey + "-TR999", "testCases", List.of()), 404), "errorMessage"));
	}

	/** A new webhook key mapping pass, fail and pending to PASS, FAIL and NOT RUN; with its key. */
	private Map<String, Object> webhookConnection() {
		// System.nanoTime() makes each name unique, so one test can create several keys without
		// USED_NAME.
		String name = "Hook" + fx.suffix + System.nanoTime();
		api(POST, "/api/integration/test-run-webhook/connection/account/" + ACCOUNT, Map.of("name", name, "passStatusId", fx.results.get("PASS"),
				"failStatusId", fx.results.get("FAIL"), "pendingStatusId", fx.results.get("NOT RUN")), 201);
		// Searching by that unique name makes the first listed entry the connection just created.
		Map<String, Object> page = api(GET, "/api/integration/test-run-webhook/connection/account/" + ACCOUNT + "?page=1&limit=5&search=" + name, null, 200);
		Map<String, Object> listed = ((List<Map<String, Object>>) page.get("testRunWebhookConnections")).get(0);
		String url = (String) listed.get("webhookKey");
		// The detail map is copied into a HashMap so that the key can be added to it.
		Map<String, Object> hook = new HashMap<>(api(GET, "/api/integration/test-run-webhook/connection/" + listed.get("id"), null, 200));
		// webhookKey holds a URL, and the key is its last path segment.
		hook.put("key", url.substring(url.lastIndexOf('/') + 1));
		return hook;
	}
}
