/*
 * Covers test runs built from the fixture's test cases. The tests record results and assignees,
 * run a bulk edit and a clone that each report a status, reorder and remove run cases, record step
 * results and provoke the id-mismatch errors. Each test calls fixture() and newTestRun, then reads
 * the run's cases with runCases. keys and field turn those case maps into lists of one value each,
 * in list order, so a whole run compares in one assertEquals.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * I1: test runs - results, assignees, bulk edit, clone.
 */
class TestRunTest extends TestRunTestBase {

	@Test
	void recordsResultsAssigneesAndBulkEditThenClones() throws InterruptedException {
		fixture();
		// Run cases have ids of their own, separate from the test case topic ids fx.tc1 and
		// fx.tc2; the PATCH calls below take those run case ids.
		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		List<Map<String, Object>> cases = runCases(run);
		String first = (String) cases.get(0).get("id"), second = (String) cases.get(1).get("id");
		// Only the first case gets a result. It shows the current user as executedBy, while the
		// second case keeps NOT RUN and an empty executedBy.
		api(PATCH, "/api/test-run/test-case", Map.of("trTcIds", List.of(first), "overallStatusId", fx.results.get("PASS"), "overallActualResult", "ok"), 200);
		api(PATCH, "/api/test-run/test-case/assignee", Map.of("trTcIds", List.of(second), "assigneeId", fx.adminId), 200);
		// The bulk edit answers a statusId, and a single read of edit-status must already give
		// TERMINATED, with no polling.
		Map<String, Object> edit = api(PATCH, "/api/test-run/" + run + "/test-cases", Map.of("trTcIds", List.of(first, second), "executionTime", 7), 200);
		assertEquals("TERMINATED", get(api(GET, "/api/test-run/edit-status/" + edit.get("statusId"), null, 200), "status"));
		cases = runCases(run);
		assertEquals(List.of(fx.tc1Key, fx.tc2Key), keys(cases));
		assertEquals(List.of(fx.results.get("PASS"), fx.results.get("NOT RUN")), field(cases, "overallStatusId"));
		assertEquals(List.of("Admin Qacoverage", ""), field(cases, "executedBy"));
		assertEquals(List.of(7, 7), field(cases, "executionTime"));
		assertEquals("Admin Qacoverage", cases.get(1).get("assignee"));

		// Cases and assignees are cloned; linked tickets and the Jenkins connection are not.
		Map<String, Object> clone = api(POST, "/api/test-run/" + run + "/clone", Map.of("cloneTestCases", true, "cloneLinkedTickets", false,
				"cloneJenkinsConnection", false, "cloneAssignees", true), 201);
		// Polls up to 50 times, 200 ms apart (about ten seconds), while the status stays
		// IN_PROGRESS. If it never ends, the assertion after the loop fails.
		for (int i = 0; i < 50 && "IN_PROGRESS".equals(clone.get("testRunCloneStatus")); i++) {
			Thread.sleep(200);
			clone = api(GET, "/api/test-run/clone/status/" + clone.get("testRunCloneStatusId"), null, 200);
		}
		assertEquals("TERMINATED", clone.get("testRunCloneStatus"));
		List<Map<String, Object>> runs = get(api(GET, "/api/topic/test_run/project/" + fx.projectId + "?page=1&limit=500", null, 200), "topics");
		// The clone is taken to be the run with the highest order in the project's first page of
		// up to 500 runs.
		String copy = (String) runs.stream().max(Comparator.comparing(r -> (Integer) r.get("order"))).get().get("id");
		List<Map<String, Object>> copied = runCases(copy);
		assertEquals(List.of(fx.tc1Key, fx.tc2Key), keys(copied));
		// Cloned cases start again at NOT RUN, but the assignee carries over because
		// cloneAssignees was true.
		assertEquals(List.of(fx.results.get("NOT RUN"), fx.results.get("NOT RUN")), field(copied, "overallStatusId"));
		assertEquals("Admin Qacoverage", copied.get(1).get("assignee"));
	}

	@Test
	void keepsOrderAndChecksWhatItEdits() {
		fixture();
		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		List<String> ids = field(runCases(run), "id");
		// Moving the second case first, then removing it, leaves the first case at order 1.
		api(PATCH, "/api/test-run/test-case/" + ids.get(1) + "/move", Map.of("after", "first"), 200);
		assertEquals(List.of(fx.tc2Key, fx.tc1Key), keys(runCases(run)));
		// Removal takes test case topic ids, not run case ids.
		api(PATCH, "/api/test-run/" + run + "/test-case", Map.of("testCaseIdsToAdd", List.of(), "testCaseIdsToRemove", List.of(fx.tc2)), 200);
		assertEquals(List.of(1), field(runCases(run), "order"));
		// The folder listing flags each test case by whether it is still in this run: tc1 is, tc2
		// is not after its removal.
		List<Map<String, Object>> folder = get(api(GET, "/api/test-run/" + run + "/folder/" + fx.tcFolder + "?page=1&limit=50", null, 200), "topics");
		assertEquals(List.of(true, false), folder.stream().filter(t -> List.of(fx.tc1, fx.tc2).contains(t.get("id")))
				.map(t -> t.get("associatedToTestRun")).collect(Collectors.toList()));
		// A step result is kept on the step.
		List<Map<String, Object>> steps = get(api(GET, "/api/test-run/test-case/" + ids.get(0), null, 200), "steps");
		// The step result is set on the second step of the first run case; the first step must
		// stay NOT RUN.
		api(PATCH, "/api/test-run/test-case-step/" + steps.get(1).get("id"), Map.of("overallStatusId", fx.results.get("FAIL"), "actualResult", "crash"), 200);
		steps = get(api(GET, "/api/test-run/test-case/" + ids.get(0), null, 200), "steps");
		assertEquals(List.of(fx.results.get("NOT RUN"), fx.results.get("FAIL")), field(steps, "stepStatusId"));
		assertEquals("crash", steps.get(1).get("actualResult"));

		String other = newTestRun(fx.tc2).get("id");
		String otherCase = (String) runCases(other).get(0).get("id");
		// Moving a case after a case of another run answers TEST_RUN_MISMATCH.
		assertEquals("TEST_RUN_MISMATCH", message(api(PATCH, "/api/test-run/test-case/" + ids.get(0) + "/move", Map.of("after", otherCase), 400)));
		// Each wrong kind of id answers its own error. A test case id where a run id belongs, a
		// run id passed as a test case to add, and a topic id used as a result status are all
		// refused.
		assertEquals("TOPIC_IS_NOT_TEST_RUN", message(api(GET, "/api/test-run/" + fx.tc1 + "/test-cases?page=1&limit=5", null, 400)));
		assertEquals("TOPIC_IS_NOT_TEST_CASE", message(api(PATCH, "/api/test-run/" + run + "/test-case",
				Map.of("testCaseIdsToAdd", List.of(other), "testCaseIdsToRemove", List.of()), 400)));
		assertEquals("TEST_RESULT_STATUS_NOT_FOUND", message(api(PATCH, "/api/test-run/test-case",
				Map.of("trTcIds", List.of(ids.get(0)), "overallStatusId", fx.tc1), 404)));
		// Cloning linked tickets without cloning test cases is refused as INVALID_DATA.
		assertEquals("INVALID_DATA", message(api(POST, "/api/test-run/" + run + "/clone", Map.of("cloneTestCases", false,
				"cloneLinkedTickets", true, "cloneJenkinsConnection", false, "cloneAssignees", false), 400)));
	}

	@Test
	void aResultStatusInUseStaysAndTheOrdersWithIt() {
		fixture();
		// A random suffix, so the two new statuses can be picked out by title prefix among the
		// account's others.
		String title = "Flaky" + UUID.randomUUID();
		for (String name : List.of(title + "-1", title + "-2")) {
			// nextInt(1000, 1000000) picks a weight from 1000 to 999999, since the upper bound is
			// exclusive.
			api(POST, "/api/test-result-status", Map.of("titles", List.of(Map.of("title", name, "language", "EN")), "accountName", ACCOUNT,
					"avatarKey", "FIELD_STATUS_2", "color", "#123456", "weight", new Random().nextInt(1000, 1000000), "isActive", true, "isExecuted", true), 201);
		}
		// Each call re-reads the account's statuses and keeps the two made here, matched on their
		// first title, in listing order.
		Supplier<List<Map<String, Object>>> added = () -> this.<List<Map<String, Object>>>api(GET, "/api/test-result-status/account/" + ACCOUNT + "/all", null, 200).stream()
				.filter(s -> ((String) ((List<Map<String, Object>>) s.get("titles")).get(0).get("title")).startsWith(title)).toList();
		List<Object> orders = field(added.get(), "order");
		String used = (String) added.get().get(0).get("id");
		String trTc = (String) runCases(newTestRun(fx.tc1).get("id")).get(0).get("id");
		// Giving the first status to a run case puts it in use.
		api(PATCH, "/api/test-run/test-case", Map.of("trTcIds", List.of(trTc), "overallStatusId", used), 200);
		// Deleting a status in use answers 401 TEST_RESULT_STATUS_USED, and the orders of both
		// statuses must stay as they were.
		assertEquals("TEST_RESULT_STATUS_USED", message(api(DELETE, "/api/test-result-status?ids=" + used, null, 401)));
		assertEquals(orders, field(added.get(), "order"));
	}

	static List<String> keys(List<Map<String, Object>> cases) {
		// The key of each case's linked test case topic, in the order of the list.
		return cases.stream().map(c -> (String) ((Map<?, ?>) c.get("testCaseTopic")).get("key")).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> field(List<Map<String, Object>> items, String name) {
		return items.stream().map(i -> (T) i.get(name)).collect(Collectors.toList());
	}
}
