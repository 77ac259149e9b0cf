/*
 * Checks a fresh project's sprints. It plans and orders sprint topics, starts and completes
 * sprints, applies sprint filters and provokes the errors each step can answer. Most steps go
 * through the REST API; one test also uses the sprint filter and user services directly to give a
 * filter a different owner. newSprint, addToSprint and board wrap the most used requests, and
 * board answers only a total, so filter results compare by count.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.service.sprint.filter.SprintFilterService;
import com.ralvetro.qacoverage.service.user.UserService;

/**
 * J1 sprints, J2 sprint board contents, J3 sprint filters.
 */
class SprintTest extends TopicFixtureTestBase {

	Project project;
	@Autowired
	SprintFilterService sprintFilterService;
	@Autowired
	UserService userService;

	@BeforeEach
	void project() {
		fixture();
		project = newProject();
	}

	/** Creates a sprint and answers its id. */
	String newSprint() {
		// Creation answers only a status, so the new sprint is found by an order equal to the
		// sprint count; the third sprint made has order "3". This relies on orders running from 1
		// upward with the newest last.
		assertEquals(201, status(HttpMethod.POST, "/api/sprint/project/" + project.id(), null));
		JsonNode sprints = api(HttpMethod.GET, "/api/sprint/project/" + project.id(), null, 200);
		return find(sprints, "order", String.valueOf(sprints.size())).get("id").asText();
	}

	JsonNode addToSprint(String sprint, String topic, int status) {
		// Appends the topic at the end. Callers pass the status they expect, and on an error the
		// body carries statusMessage.
		return api(HttpMethod.POST, "/api/sprint-topic/sprint/" + sprint, Map.of("topicId", topic, "after", "last"), status);
	}

	int board(String sprint, String query) {
		// query is appended as is, so it must be empty or start with "&".
		return api(HttpMethod.GET, "/api/sprint-topic/sprint/" + sprint + "?page=1&limit=10" + query, null, 200).get("total").asInt();
	}

	@Test
	void plansAndStartsASprint() {
		String sprint = newSprint();
		String first = newTopic(project, "BACKLOG", "Pay");
		String second = newTopic(project, "BACKLOG", "Refund");
		String firstItem = addToSprint(sprint, first, 201).get("id").asText();
		String secondItem = addToSprint(sprint, second, 201).get("id").asText();
		// "after" set to "first" moves the second item to the top.
		api(HttpMethod.PATCH, "/api/sprint-topic/move/" + secondItem, Map.of("after", "first"), 200);
		JsonNode items = api(HttpMethod.GET, "/api/sprint-topic/sprint/" + sprint + "?page=1&limit=10", null, 200).get("sprintTopics");
		assertEquals(List.of(secondItem, firstItem), List.of(items.get(0).get("id").asText(), items.get(1).get("id").asText()));

		// Dates are sent as "yyyy-MM-dd HH:mm". The started sprint then reports STARTED, its goal,
		// 2 topics and its start day.
		assertEquals(200, status(HttpMethod.PATCH, "/api/sprint/" + sprint + "/start",
				Map.of("goal", "Payments", "startDate", "2026-03-02 09:00", "endDate", "2026-03-16 09:00")));
		JsonNode started = api(HttpMethod.GET, "/api/sprint/" + sprint, null, 200);
		assertEquals(List.of("STARTED", "Payments", "2", "2026-03-02"), List.of(started.get("status").asText(), started.get("goal").asText(),
				started.get("topicsNb").asText(), started.get("startDate").asText().substring(0, 10)));

		// J3: a filter by topic type keeps the topics; one by assignee drops the unassigned ones.
		JsonNode byType = api(HttpMethod.POST, "/api/sprint-filter/project/" + project.id(),
				Map.of("name", "Backlog", "public", true, "usersIds", List.of(), "topicTypesIds", List.of(FIX.get("TYPE_BACKLOG"))), 201);
		// The backlog type filter keeps both topics.
		assertEquals(2, board(sprint, "&filterId=" + byType.get("id").asText()));
		String admin = api(HttpMethod.GET, "/api/user/info", null, 200).get("id").asText();
		JsonNode byUser = api(HttpMethod.POST, "/api/sprint-filter/project/" + project.id(),
				Map.of("name", "Mine", "public", false, "usersIds", List.of(admin), "topicTypesIds", List.of()), 201);
		// Filtering by the admin user leaves 0, because neither topic is assigned to anyone.
		assertEquals(0, board(sprint, "&filterId=" + byUser.get("id").asText()));
		// The owner sees both filters, the public one and the private one.
		assertEquals(2, api(HttpMethod.GET, "/api/sprint-filter/project/" + project.id(), null, 200).size());
		// Once the private filter belongs to another user, it is not there to edit or delete.
		api(HttpMethod.POST, "/api/user-role", Map.of("name", "Filter" + SUFFIX, "accountName", ACCOUNT, "privileges", List.of(Map.of("name", "VIEW_USERS"))), 201);
		String role = find(api(HttpMethod.GET, "/api/user-role/account/" + ACCOUNT + "/all", null, 200), "name", "Filter" + SUFFIX).get("id").asText();
		String other = api(HttpMethod.POST, "/api/users", Map.of("accountName", ACCOUNT, "language", "EN", "status", "INACTIVE",
				"usernames", List.of("filter" + SUFFIX + "@example.com"), "userRoleId", role), 201).get(0).get("id").asText();
		// The owner is changed through the services, not the API. After saving, editing or
		// deleting the filter through the API answers 404 SPRINT_FILTER_NOT_FOUND.
		SprintFilter theirs = sprintFilterService.getById(UUID.fromString(byUser.get("id").asText()));
		theirs.setOwner(userService.get(UUID.fromString(other)));
		sprintFilterService.save(theirs);
		assertEquals("SPRINT_FILTER_NOT_FOUND", error(HttpMethod.PATCH, "/api/sprint-filter/" + theirs.getId(), Map.of("name", "Theirs"), 404));
		assertEquals("SPRINT_FILTER_NOT_FOUND", error(HttpMethod.DELETE, "/api/sprint-filter/" + theirs.getId(), null, 404));

		// a topic added after another one lands just below it
		String thirdItem = api(HttpMethod.POST, "/api/sprint-topic/sprint/" + sprint,
				Map.of("topicId", newTopic(project, "BACKLOG", "Receipt"), "after", secondItem), 201).get("id").asText();
		items = api(HttpMethod.GET, "/api/sprint-topic/sprint/" + sprint + "?page=1&limit=10", null, 200).get("sprintTopics");
		// The new item sits between the moved item and the first one.
		assertEquals(List.of(secondItem, thirdItem, firstItem),
				List.of(items.get(0).get("id").asText(), items.get(1).get("id").asText(), items.get(2).get("id").asText()));
	}

	@Test
	void sprintRules() {
		String sprint = newSprint();
		String next = newSprint();
		String open = newTopic(project, "BACKLOG", "Open work");
		addToSprint(sprint, open, 201);
		// Adding the same topic twice answers 401 TOPIC_ALREADY_ADDED_UNDER_SPRINT.
		assertEquals("TOPIC_ALREADY_ADDED_UNDER_SPRINT", addToSprint(sprint, open, 401).get("statusMessage").asText());
		assertEquals("SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU",
				addToSprint(sprint, newTopic(project, "TEST_CASE", "Not a sprint source"), 401).get("statusMessage").asText());
		String nextName = api(HttpMethod.GET, "/api/sprint/" + next, null, 200).get("name").asText();
		// Starting a sprint under another sprint's name answers SPRINT_NAME_USED.
		assertEquals("SPRINT_NAME_USED", error(HttpMethod.PATCH, "/api/sprint/" + sprint + "/start", Map.of("name", nextName), 401));
		assertEquals("SPRINT_INVALID_START_DATE", error(HttpMethod.PATCH, "/api/sprint/" + sprint + "/start",
				Map.of("startDate", "2026-03-20 09:00", "endDate", "2026-03-16 09:00"), 400));
		// A project id passed as nextSprintId matches no sprint, so the answer is 404.
		assertEquals("DESTINATION_SPRINT_NOT_FOUND", error(HttpMethod.PATCH, "/api/sprint/" + sprint + "/complete", Map.of("nextSprintId", project.id()), 404));

		// Completing moves the open topic to the next sprint and records it as not completed.
		assertEquals(1, api(HttpMethod.GET, "/api/sprint/" + sprint + "/complete/verify", null, 200).get("incompletedTopicsNb").asInt());
		assertEquals(200, status(HttpMethod.PATCH, "/api/sprint/" + sprint + "/complete", Map.of("nextSprintId", next)));
		// Afterwards the first sprint's board is empty and the next one holds the topic. The
		// summary still counts it as incomplete.
		assertEquals(List.of(0, 1), List.of(board(sprint, ""), board(next, "")));
		assertEquals(1, api(HttpMethod.GET, "/api/sprint/" + sprint + "/summary", null, 200).get("incompletedTopicsNb").asInt());

		// A topic left in a completed sprint can't join another one.
		assertEquals(200, status(HttpMethod.PATCH, "/api/sprint/" + next + "/complete", Map.of()));
		assertEquals("TOPIC_ALREADY_ADDED_UNDER_ANOTHER_SPRINT_COMPLETED", addToSprint(newSprint(), open, 401).get("statusMessage").asText());
		assertEquals("COMPLETED", api(HttpMethod.GET, "/api/sprint/" + next, null, 200).get("status").asText());
	}
}
