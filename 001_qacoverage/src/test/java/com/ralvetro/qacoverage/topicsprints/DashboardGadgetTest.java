/*
 * Checks dashboards and their chart gadgets. Before each test, a fresh project with two backlog
 * topics and a new dashboard are created. gadget builds the request map for a backlog gadget: a
 * NUMBER chart with a single result when no status field is given, otherwise a PIE split by the
 * fixture's OPEN and DONE values. Tests change one entry of that map to provoke each error. values
 * returns the computed counts as compact JSON text, so results compare as strings such as "[2,0]".
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * J4 dashboards, J5 gadgets (charts).
 */
class DashboardGadgetTest extends TopicFixtureTestBase {

	/**
	 * Replaced before each test by the BeforeEach method, as is dashboard.
	 */
	Project project;
	String dashboard;

	@BeforeEach
	void dashboard() {
		fixture();
		project = newProject();
		newTopic(project, "BACKLOG", "One");
		newTopic(project, "BACKLOG", "Two");
		// The dashboard name carries the project key, so each test's dashboard has a different
		// name.
		dashboard = api(HttpMethod.POST, "/api/dashboard/account/" + ACCOUNT, Map.of("name", "Board " + project.key()), 201).get("id").asText();
	}

	/** A gadget counting the project's backlog topics, by status when a status field is given. */
	Map<String, Object> gadget(String statusField) {
		// The map is mutable so tests can replace entries; the avatar is the first one the GADGET
		// avatar listing offers.
		Map<String, Object> gadget = new HashMap<>(Map.of("name", "Backlog", "chartType", statusField == null ? "NUMBER" : "PIE",
				"resultType", statusField == null ? "SINGLE_RESULT" : "MULTIPLE_RESULT", "refreshFrequency", "FIFTEEN", "intervalReference", "NO_CONSTRAINT",
				"dateReference", "CREATED_AT", "project", project.id(), "topicCategory", "BACKLOG", "topicTypes", List.of(FIX.get("TYPE_BACKLOG")),
				"avatar", Map.of("avatarKey", api(HttpMethod.GET, "/api/avatar/GADGET", null, 200).get(0).get("avatarKey").asText())));
		if (statusField != null) {
			// The two list values and the two colors pair up in order.
			gadget.putAll(Map.of("topicField", statusField, "listValueIds", List.of(FIX.get("OPEN"), FIX.get("DONE")), "colors", List.of("#0f0", "#00f")));
		}
		return gadget;
	}

	String values(JsonNode gadget) {
		return gadget.get("values").toString();
	}

	@Test
	void managesADashboard() {
		JsonNode listed = find(api(HttpMethod.GET, "/api/dashboard/account/" + ACCOUNT, null, 200), "id", dashboard);
		// Only the first six characters of a dashboard key are fixed, so only they are compared.
		assertEquals("qac-DB", listed.get("key").asText().substring(0, 6));
		// A rename sends the current key back unchanged and answers 201.
		api(HttpMethod.PATCH, "/api/dashboard/" + dashboard, Map.of("name", "Renamed", "key", listed.get("key").asText()), 201);
		assertEquals("Renamed", api(HttpMethod.GET, "/api/dashboard/" + dashboard, null, 200).get("name").asText());
		String newest = api(HttpMethod.POST, "/api/dashboard/account/" + ACCOUNT, Map.of("name", "Newest " + project.key()), 201).get("key").asText();
		api(HttpMethod.DELETE, "/api/dashboard?ids=" + dashboard, null, 200);
		assertEquals("DASHBOARD_NOT_FOUND", error(HttpMethod.GET, "/api/dashboard/" + dashboard, null, 404));
		// after an older dashboard is deleted, a new one still gets a key of its own
		assertNotEquals(newest, api(HttpMethod.POST, "/api/dashboard/account/" + ACCOUNT, Map.of("name", "Next " + project.key()), 201).get("key").asText());
		// An unknown account name answers 404 DASHBOARD_ACCOUNT_NOT_FOUND.
		assertEquals("DASHBOARD_ACCOUNT_NOT_FOUND", error(HttpMethod.POST, "/api/dashboard/account/no-such-account", Map.of("name", "x"), 404));
	}

	@Test
	void chartsCountTopics() {
		String single = api(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, gadget(null), 201).get("id").asText();
		JsonNode byStatus = api(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, gadget(FIX.get("STATUS_LIST")), 201);
		// Labels follow the order of listValueIds, Open then Done, each ending in the fixture's
		// SUFFIX. Both backlog topics count as Open and none as Done.
		assertEquals(List.of("Open" + SUFFIX, "Done" + SUFFIX), List.of(byStatus.get("labels").get(0).asText(), byStatus.get("labels").get(1).asText()));
		assertEquals("[2,0]", values(byStatus));
		JsonNode all = api(HttpMethod.GET, "/api/gadget/account/" + ACCOUNT + "/dashboard/" + dashboard + "/all", null, 200);
		// In the listing of all gadgets, the single-result gadget counts both topics.
		assertEquals("[2]", values(find(all, "id", single)));
	}

	@Test
	void gadgetRules() {
		Map<String, Object> missingProject = gadget(null);
		// A random project id answers 404 INVALID_PROJECT, while a random dashboard id answers 400
		// DASHBOARD_NOT_FOUND.
		missingProject.put("project", UUID.randomUUID().toString());
		assertEquals("INVALID_PROJECT", error(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, missingProject, 404));
		assertEquals("DASHBOARD_NOT_FOUND", error(HttpMethod.POST, "/api/gadget/dashboard/" + UUID.randomUUID(), gadget(null), 400));
		Map<String, Object> missingValue = gadget(FIX.get("STATUS_LIST"));
		// With only DONE in listValueIds, the status gadget is refused with
		// INVALID_TOPIC_FIELD_LIST_VALUE_USED.
		missingValue.put("listValueIds", List.of(FIX.get("DONE")));
		assertEquals("INVALID_TOPIC_FIELD_LIST_VALUE_USED", error(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, missingValue, 400));
		// Splitting by the title field instead of a list field is refused.
		assertEquals("INVALID_TOPIC_FIELD_USED", error(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, gadget(FIX.get("TITLE_FIELD")), 400));

		// By sprint the gadget counts only the sprint's topics; between two past dates nothing.
		String gadget = api(HttpMethod.POST, "/api/gadget/dashboard/" + dashboard, gadget(null), 201).get("id").asText();
		// A POST with no body creates the project's first sprint, which is then read back as
		// element 0.
		assertEquals(201, status(HttpMethod.POST, "/api/sprint/project/" + project.id(), null));
		JsonNode sprint = api(HttpMethod.GET, "/api/sprint/project/" + project.id(), null, 200).get(0);
		// A third backlog topic goes into the sprint, so the sprint holds 1 topic while the
		// project holds 3.
		api(HttpMethod.POST, "/api/sprint-topic/sprint/" + sprint.get("id").asText(), Map.of("topicId", newTopic(project, "BACKLOG", "Three"), "after", "last"), 201);
		String interval = "/api/gadget/" + gadget + "/change-interval-reference";
		// Each interval change answers the recomputed values. By sprint, found by its key, gives
		// 1; a January 2020 range gives 0; the last week gives all 3.
		assertEquals("[1]", values(api(HttpMethod.PATCH, interval, Map.of("intervalReference", "BY_SPRINT", "sprint", sprint.get("key").asText()), 200)));
		assertEquals("SPRINT_NOT_FOUND", error(HttpMethod.PATCH, interval, Map.of("intervalReference", "BY_SPRINT", "sprint", "NONE"), 404));
		assertEquals("[0]", values(api(HttpMethod.PATCH, interval,
				Map.of("intervalReference", "BETWEEN", "criteriaStartDate", "2020-01-01", "criteriaEndDate", "2020-01-31"), 200)));
		assertEquals("[3]", values(api(HttpMethod.PATCH, interval, Map.of("intervalReference", "LAST_WEEK"), 200)));
		api(HttpMethod.DELETE, "/api/gadget?ids=" + gadget, null, 200);
		// Once deleted, the gadget reads as 404 GADGET_NOT_FOUND.
		assertEquals("GADGET_NOT_FOUND", error(HttpMethod.GET, "/api/gadget/" + gadget + "?checkForProject=false", null, 404));
	}
}
