/*
 * Gives the topic and sprint tests one admin token, call helpers that assert the HTTP status and
 * return JSON, and a set-up built once and kept in the static FIX map. FIX is keyed by field type
 * (plus a _TITLE entry per type), by status (OPEN, DONE), by TYPE_ plus category, and by MENU.
 * newTopic reads FIX directly, so fixture() must have run first. newProject calls fixture()
 * itself, so the usual order is newProject, then newTopic. FIX, the token and SUFFIX are static,
 * so every subclass in the JVM shares them.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.StreamSupport;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvetro.qacoverage.SaasTestBase;

/**
 * The smallest set-up the topic and sprint jobs need, built once per JVM through the program's own
 * endpoints: two statuses, a screen with title, status, comment, assignee and sprint fields, one
 * topic type per category (TEST_CASE, REQUIREMENT, BACKLOG), a menu schema with a backlog sprint
 * source. Each test class makes its own project, so counts don't meet.
 */
abstract class TopicFixtureTestBase extends SaasTestBase {

	/**
	 * Every set-up row and every list read here is scoped to this account name. Other test classes
	 * work in the same account, which is why created names carry SUFFIX.
	 */
	static final String ACCOUNT = "qacoverage";
	/**
	 * Six digits, from 100000 to 999999, fixed once per JVM because the field is static. It is
	 * appended to every name the fixture and newProject create, so they rarely clash with rows
	 * made by other runs in the same database.
	 */
	static final String SUFFIX = String.valueOf(100000 + new Random().nextInt(900000));
	/** Names and ids of the shared set-up, filled by the first test that needs them. */
	static final Map<String, String> FIX = new HashMap<>();
	/**
	 * Fetched on the first api or status call and then reused by every subclass in the JVM.
	 */
	private static String token;

	/** A project of the shared menu schema, with its root folder id per category. */
	record Project(String id, String key, Map<String, String> folders) {
	}

	/** Calls the API as the seeded super admin, checks the status and returns the JSON body. */
	JsonNode api(HttpMethod method, String url, Object body, int status) {
		if (token == null) {
			token = adminToken();
		}
		ResponseEntity<JsonNode> response = call(method, url, token, body, JsonNode.class);
		// The message supplier runs only when the assertion fails. It shows the method, the URL
		// and the body that came back.
		assertEquals(status, response.getStatusCodeValue(), () -> method + " " + url + " -> " + response.getBody());
		return response.getBody();
	}

	/** Calls an endpoint that answers plain text and returns the status. */
	int status(HttpMethod method, String url, Object body) {
		if (token == null) {
			token = adminToken();
		}
		// Unlike api, no status is asserted here; the caller compares the returned code itself.
		return call(method, url, token, body, String.class).getStatusCodeValue();
	}

	/** The statusMessage of an error answer. */
	String error(HttpMethod method, String url, Object body, int status) {
		// api has already asserted the expected status, so this reads the error answer. If the
		// body has no statusMessage, Jackson's get returns null and asText throws.
		return api(method, url, body, status).get("statusMessage").asText();
	}

	/**
	 * A linear scan for the first element whose field, read as text, equals value. It answers null
	 * when none does, so callers that chain get on the result fail with a NullPointerException
	 * when the row is absent.
	 */
	static JsonNode find(JsonNode array, String field, String value) {
		return StreamSupport.stream(array.spliterator(), false).filter(n -> value.equals(n.path(field).asText())).findFirst().orElse(null);
	}

	/**
	 * Synchronized, so concurrent callers don't build the set-up twice. A call made once FIX is
	 * filled returns it without sending any request.
	 */
	synchronized Map<String, String> fixture() {
		if (!FIX.isEmpty()) {
			return FIX;
		}
		// Each status takes the key of the first STATUS_FIELD avatar. The titles become, for
		// example, Open123456 and Done123456.
		for (String status : List.of("Open", "Done")) {
			api(HttpMethod.POST, "/api/topic-field-status", Map.of("titles", List.of(Map.of("title", status + SUFFIX, "language", "EN")),
					"accountName", ACCOUNT, "avatarKey", api(HttpMethod.GET, "/api/avatar/STATUS_FIELD", null, 200).get(0).get("avatarKey").asText(),
					"color", "#00ff00"), 201);
		}
		// The new statuses are found again by their suffixed titles. Their ids become the list
		// values given to the STATUS_LIST field created below.
		JsonNode statuses = api(HttpMethod.GET, "/api/topic-field-status/account/" + ACCOUNT + "/all", null, 200);
		List<Map<String, String>> statusValues = List.of("Open", "Done").stream()
				.map(s -> Map.of("value", statusId(statuses, s + SUFFIX))).toList();
		// TITLE_FIELD and SPRINT_LIST are unique per account: reuse them when another test made them.
		Map<String, String> fields = new HashMap<>(Map.of("TITLE_FIELD", "Title", "STATUS_LIST", "Status", "ACTIVITY_COMMENT", "Comments",
				"PROJECT_USER_LIST_SINGLE_CHOICE", "Assignee", "SPRINT_LIST", "Sprint", "TEXT_FIELD", "Notes"));
		// The account's existing fields, used to spot a TITLE_FIELD or SPRINT_LIST that another
		// run already created.
		JsonNode existing = api(HttpMethod.GET, "/api/topic-field/account/" + ACCOUNT + "?page=1&limit=1000", null, 200).get("topicfields");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			JsonNode unique = find(existing, "topicFieldTypeName", field.getKey());
			// Only these two types are reused: the existing title replaces the default one and the
			// id goes straight into FIX. Every other type is created anew with a suffixed title,
			// even when a field of that type exists.
			if (unique != null && field.getKey().matches("TITLE_FIELD|SPRINT_LIST")) {
				field.setValue(unique.get("titles").get(0).get("title").asText());
				FIX.put(field.getKey(), unique.get("id").asText());
				continue;
			}
			field.setValue(field.getValue() + SUFFIX);
			// Only STATUS_LIST gets the Open and Done values; every other type gets an empty list.
			api(HttpMethod.POST, "/api/topic-field", Map.of("titles", List.of(Map.of("title", field.getValue(), "language", "EN")), "accountName", ACCOUNT,
					"isRequired", false, "topicFieldTypeName", field.getKey(), "topicFieldListValues",
					field.getKey().equals("STATUS_LIST") ? statusValues : List.of()), 201);
		}
		// Read again so that the fields just created appear in the list.
		existing = api(HttpMethod.GET, "/api/topic-field/account/" + ACCOUNT + "?page=1&limit=1000", null, 200).get("topicfields");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Matching is on the first title, and get throws when no field has it. putIfAbsent
			// keeps the ids already stored for the reused unique fields.
			FIX.putIfAbsent(field.getKey(), StreamSupport.stream(existing.spliterator(), false)
					.filter(n -> n.get("titles").get(0).get("title").asText().equals(field.getValue())).findFirst().get().get("id").asText());
			// The title is kept under keys such as STATUS_LIST_TITLE, because search queries name
			// a field by its title.
			FIX.put(field.getKey() + "_TITLE", field.getValue());
		}
		JsonNode statusList = api(HttpMethod.GET, "/api/topic-field/" + FIX.get("STATUS_LIST") + "/statuses", null, 200);
		for (JsonNode value : statusList) {
			// Each entry is keyed by its title with SUFFIX removed and upper-cased, so Open123456
			// becomes OPEN. The stored id is the field's status entry, not the nested status;
			// newTopic sends the OPEN id as the field value.
			FIX.put(value.get("topicFieldStatus").get("titles").get(0).get("title").asText().replace(SUFFIX, "").toUpperCase(), value.get("id").asText());
		}

		// One screen for every category; the TEXT_FIELD stays off it.
		api(HttpMethod.POST, "/api/topic-screen", Map.of("name", "Screen" + SUFFIX, "accountName", ACCOUNT), 201);
		// The create answer isn't read, so the screen is looked up by its suffixed name.
		String screen = find(api(HttpMethod.GET, "/api/topic-screen/account/" + ACCOUNT + "/all", null, 200), "name", "Screen" + SUFFIX).get("id").asText();
		// One full-width row holding a single container of width 12. Fields are added to the
		// container's id, not the row's.
		String container = api(HttpMethod.POST, "/api/topic-screen-row/" + screen, Map.of("layoutName", "FULL", "fields", List.of(Map.of("width", 12))), 201)
				.get("fields").get(0).get("id").asText();
		for (String type : List.of("TITLE_FIELD", "STATUS_LIST", "ACTIVITY_COMMENT", "PROJECT_USER_LIST_SINGLE_CHOICE", "SPRINT_LIST")) {
			// Each id comes from FIX, so the field loops above must already have stored every one
			// of these types.
			api(HttpMethod.POST, "/api/topic-screen-row-field/container/" + container, Map.of("fieldId", FIX.get(type)), 201);
		}
		// A non-default schema, which newProject names explicitly for every project it makes.
		api(HttpMethod.POST, "/api/project-menu-schema", Map.of("name", "Menu" + SUFFIX, "accountName", ACCOUNT, "isDefault", false), 201);
		String menu = find(api(HttpMethod.GET, "/api/project-menu-schema/account/" + ACCOUNT + "/all", null, 200), "name", "Menu" + SUFFIX).get("id").asText();
		String avatar = api(HttpMethod.GET, "/api/avatar/TOPIC_TYPE", null, 200).get(0).get("avatarKey").asText();
		// For each category: a topic type, a type-screen tying that type to the shared screen, and
		// that type-screen added to the menu. Every category on this menu therefore shows the same
		// fields.
		for (String category : List.of("TEST_CASE", "REQUIREMENT", "BACKLOG")) {
			String name = category + SUFFIX;
			api(HttpMethod.POST, "/api/topic-type", Map.of("name", name, "accountName", ACCOUNT, "avatarKey", avatar, "category", category), 201);
			// Stored as TYPE_TEST_CASE, TYPE_REQUIREMENT and TYPE_BACKLOG, which newTopic reads.
			FIX.put("TYPE_" + category, find(api(HttpMethod.GET, "/api/topic-type/account/" + ACCOUNT + "/all", null, 200), "name", name).get("id").asText());
			api(HttpMethod.POST, "/api/topic-type-screen", Map.of("name", "TS" + name, "topicScreenId", screen, "topicTypeId", FIX.get("TYPE_" + category)), 201);
			String typeScreen = find(api(HttpMethod.GET, "/api/topic-type-screen/account/" + ACCOUNT + "?page=1&limit=1000", null, 200)
					.get("topicTypeScreens"), "name", "TS" + name).get("id").asText();
			api(HttpMethod.POST, "/api/project-menu-schema/" + menu + "/topic-type-screen", Map.of("topicTypeScreenId", typeScreen), 201);
		}
		// Of the sprint sources offered for this menu, the one named BACKLOG_SPRINT is chosen. If
		// it isn't offered, find answers null and this line fails.
		String backlogSource = find(api(HttpMethod.GET, "/api/sprint-setting/available-sprint-sources/project-menu/" + menu, null, 200),
				"sprintSourceName", "BACKLOG_SPRINT").get("sprintSourceId").asText();
		api(HttpMethod.POST, "/api/sprint-setting/sprint-source/project-menu/" + menu, Map.of("sprintSourceId", backlogSource), 201);
		// MENU is stored last; newProject reads it through fixture().
		FIX.put("MENU", menu);
		return FIX;
	}

	/**
	 * Matches on the first title only; get throws NoSuchElementException when no status has that
	 * title.
	 */
	private static String statusId(JsonNode statuses, String title) {
		return StreamSupport.stream(statuses.spliterator(), false).filter(n -> n.get("titles").get(0).get("title").asText().equals(title))
				.findFirst().get().get("id").asText();
	}

	/** A new project of the shared menu schema, with default folders. */
	Project newProject() {
		// A key such as P123456K42: the suffix, one random capital letter and a number from 0 to
		// 999. This keeps the projects made in one JVM from sharing a key in most cases.
		String key = "P" + SUFFIX + (char) ('A' + new Random().nextInt(26)) + new Random().nextInt(1000);
		api(HttpMethod.POST, "/api/project?withDefaultFolder=true",
				Map.of("name", key, "key", key, "accountName", ACCOUNT, "projectMenuSchemaId", fixture().get("MENU")), 201);
		// The search can return several projects, so the one with exactly this key is picked from
		// the first ten.
		String id = find(api(HttpMethod.GET, "/api/project/account/" + ACCOUNT + "?page=1&limit=10&search=" + key, null, 200).get("projects"), "key", key)
				.get("id").asText();
		Map<String, String> folders = new HashMap<>();
		for (String category : List.of("TEST_CASE", "REQUIREMENT", "BACKLOG")) {
			// An empty import answers the category's folder tree.
			JsonNode tree = api(HttpMethod.POST, "/api/topic/" + category + "/project/" + id + "/import", Map.of("topics", List.of()), 201);
			// The first child of the tree's root becomes the category's folder, where newTopic
			// creates topics.
			folders.put(category, tree.get("root").get("children").get(0).asText());
		}
		return new Project(id, key, folders);
	}

	/** A new topic with a title and the Open status; answers its id. */
	String newTopic(Project project, String category, String title) {
		// The body sets two fields: the title, and the status as the OPEN entry that fixture()
		// stored.
		return api(HttpMethod.POST, "/api/topic/" + category + "/folder/" + project.folders().get(category),
				Map.of("topicTypeId", FIX.get("TYPE_" + category), "topicFields", List.of(Map.of("fieldId", FIX.get("TITLE_FIELD"), "fieldValues", List.of(title)),
						Map.of("fieldId", FIX.get("STATUS_LIST"), "fieldValues", List.of(FIX.get("OPEN"))))), 201).get("newTopic").get("id").asText();
	}
}
