/*
 * Exercises the test-run traceability endpoints over HTTP. A test run is created from the
 * fixture's first test case, the ids of that case's steps are read back, and tickets, tracker
 * issues and work items are linked to individual steps. The helpers steps and linkType supply the
 * step ids and the account's link-type ids that every link request needs. The first test links all
 * three kinds and reads them back. The second checks that counts report one ticket once, that
 * wrong ids, wrong link types and repeated links are refused, and that an unlink succeeds only
 * once.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ralvetro.qacoverage.TestServers;

/**
 * I2: link test run results to tickets, Jira issues and Azure DevOps work items.
 */
class TestRunTraceabilityTest extends TestRunTestBase {

	@Test
	void linksStepsToTicketsJiraIssuesAndWorkItems() throws Exception {
		// fixture() must run first, because fx (project, test cases, ticket) is read only after
		// it.
		fixture();
		// The stub has to listen before the connector is added, since the connector's serverUrl
		// points at the same host and port 8091.
		TestServers.startStub("jira", 8091);
		Map<String, Object> jira = api(POST, "/api/jira-connector/add/account/" + ACCOUNT, Map.of("name", "TrJira" + fx.suffix, "authorizationType",
				"JIRA_BASIC_AUTH", "serverUrl", "http://" + TestServers.HOST + ":8091", "username", "jira.user@example.com", "apiToken", "jira-api-token"), 201);
		// Connecting the project to tracker project 10010 is what lets the issue link below pass
		// that same jiraProjectId.
		api(PATCH, "/api/jira-project-connection/account/" + ACCOUNT + "/project/" + fx.projectId,
				Map.of("jiraConnectionId", jira.get("id"), "jiraProjectsIds", List.of(10010)), 200);
		String run = newTestRun(fx.tc1).get("id");
		List<String> steps = steps(run);

		// The answer is a list with one entry per linked ticket; its first entry is checked at the
		// end for the embedded ticket.
		List<Map<String, Object>> linked = api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/link",
				Map.of("ticketIds", List.of(fx.ticket), "topicLinkTypeId", linkType("QACOVERAGE_LINK")), 201);
		api(POST, "/api/test-run-traceability/jira-issues/test-case-step/" + steps.get(0) + "/link",
				Map.of("issuesIds", List.of(10001, 10002), "topicLinkTypeId", linkType("JIRA_LINK"), "jiraProjectId", 10010), 201);
		// Work-item links take a JSON array of link requests rather than a single object, and here
		// they go to the second step.
		api(POST, "/api/azure-test-run-traceability/azure-work-items/test-case-step/" + steps.get(1) + "/link",
				List.of(Map.of("workItemsId", 7, "topicLinkTypeId", linkType("AZURE_DEVOPS"))), 201);

		// Only one ticket was linked in this test, so the run total expected here is 1; issue and
		// work-item links are read through their own endpoints below.
		assertEquals(1, (Integer) get(api(GET, "/api/test-run-traceability/test-run/" + run + "/count", null, 200), "total"));
		// Set.copyOf drops order, so the two issue ids may come back in any order.
		assertEquals(Set.of(10001, 10002), Set.copyOf((List<?>) get(api(GET, "/api/test-run-traceability/jira-issues/test-case-step/" + steps.get(0) + "/all", null, 200), "issuesIds")));
		assertEquals(1, (Integer) get(api(GET, "/api/azure-test-run-traceability/azure-work-items/test-run/" + run + "?page=1&limit=5", null, 200), "total"));
		Map<String, Object> ticket = get(linked.get(0), "ticket");
		assertEquals(fx.ticket, ticket.get("id"));
	}

	@Test
	void countsEachTicketOnceAndRefusesWrongLinks() {
		fixture();
		String run = newTestRun(fx.tc1).get("id");
		List<String> steps = steps(run);
		// The ticket link type is reused for every ticket link and for the refused work-item link
		// further down.
		String related = linkType("QACOVERAGE_LINK");
		List<Map<String, Object>> first = api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/link",
				Map.of("ticketIds", List.of(fx.ticket), "topicLinkTypeId", related), 201);
		api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(1) + "/link", Map.of("ticketIds", List.of(fx.ticket), "topicLinkTypeId", related), 201);
		// One ticket on two steps counts once for the run, once per step.
		assertEquals(1, (Integer) get(api(GET, "/api/test-run-traceability/test-run/" + run + "/count", null, 200), "total"));
		// This is the step-level count, so the second step reports its own single ticket.
		assertEquals(1, (Integer) get(api(GET, "/api/test-run-traceability/test-case-step/" + steps.get(1) + "/number?page=1&limit=5", null, 200), "linkedTicketsNb"));

		// Linking the same ticket to the same step again is refused with 401, and no second link
		// is made.
		assertEquals("TICKET_ALREADY_LINKED", message(api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/link",
				Map.of("ticketIds", List.of(fx.ticket), "topicLinkTypeId", related), 401)));
		// fx.tc2 is a test case, not a ticket, so it is refused as a ticket id with 400.
		assertEquals("INVALID_TICKET", message(api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/link",
				Map.of("ticketIds", List.of(fx.tc2), "topicLinkTypeId", related), 400)));
		// A link type of the wrong kind is refused both for tickets and for work items.
		assertEquals("INVALID_TOPIC_LINK_TYPE", message(api(POST, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/link",
				Map.of("ticketIds", List.of(fx.ticket), "topicLinkTypeId", linkType("JIRA_LINK")), 400)));
		assertEquals("INVALID_TOPIC_LINK_TYPE", message(api(POST, "/api/azure-test-run-traceability/azure-work-items/test-case-step/" + steps.get(0) + "/link",
				List.of(Map.of("workItemsId", 7, "topicLinkTypeId", related)), 400)));

		// The id here is the link's id, not the ticket's; unlinking it a second time answers 404.
		api(DELETE, "/api/test-run-traceability/" + first.get(0).get("id") + "/unlink", null, 200);
		api(DELETE, "/api/test-run-traceability/" + first.get(0).get("id") + "/unlink", null, 404);
		// Only the first step's link was removed, so that step drops to 0 while the second step
		// keeps its ticket.
		assertEquals(0, (Integer) get(api(GET, "/api/test-run-traceability/test-case-step/" + steps.get(0) + "/number?page=1&limit=5", null, 200), "linkedTicketsNb"));
	}

	/** The ids of the steps of the run's first test case. */
	private List<String> steps(String run) {
		// Takes the run's first test case and reads its steps; field keeps response order, so
		// index 0 is the first step.
		List<Map<String, Object>> steps = get(api(GET, "/api/test-run/test-case/" + runCases(run).get(0).get("id"), null, 200), "steps");
		return TestRunTest.field(steps, "id");
	}

	/** The account's link type of the given kind (for QACOVERAGE_LINK, the one for tickets). */
	private String linkType(String kind) {
		List<Map<String, Object>> types = api(GET, "/api/topic-link-type/account/" + ACCOUNT + "/all", null, 200);
		// For QACOVERAGE_LINK the type must also list BACKLOG among its topicCategories.
		// findFirst().get() throws when nothing matches, which fails the test.
		return (String) types.stream().filter(t -> kind.equals(t.get("linkType"))
				&& (!kind.equals("QACOVERAGE_LINK") || ((List<?>) t.get("topicCategories")).contains("BACKLOG"))).findFirst().get().get("id");
	}
}
