package com.ralvetro.qacoverage.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;

/**
 * What the project and topic tests share: calls as the seeded super admin and, made once per run
 * through the program's own endpoints, an account of its own with the four topic categories, a
 * title and a status field on one screen, a topic type per category (plus a test-case sub-topic
 * type) and a project menu schema offering them all.
 */
@SuppressWarnings("unchecked")
public abstract class ProjectsTestBase extends SaasTestBase {

	protected static final List<String> CATEGORIES = List.of("TEST_CASE", "REQUIREMENT", "BACKLOG", "TEST_RUN");
	protected static final String SUB = "SUB_CATEGORY_TEST_CASE";

	protected static String account;
	protected static String accountId;
	protected static String menuId;
	protected static String titleField;
	protected static String statusField;
	/** The status field's value (its status list entry) that topics are given. */
	protected static String statusValue;
	/** Topic type id per category, and for {@link #SUB}. */
	protected static final Map<String, String> TYPES = new HashMap<>();
	private static long lastTopicSecond;

	private String token;

	@BeforeEach
	void fixture() {
		if (account == null) {
			setUp();
		}
	}

	private void setUp() {
		String name = unique("qap");
		expect(201, "ACCOUNT_ADDED", send(POST, "/api/account", Map.of("name", name, "timezone", "UTC", "language", "EN",
				"maxProjectsNumber", 100, "maxUsersNumber", 5, "maxTopicsNumber", 0, "displayLastUsedProject", 5,
				"attachmentLimit", 5, "annualPrice", "0", "monthlyPrice", "0")));
		String id = idOf(send(GET, "/api/account/all", null).getBody(), "name", name);
		for (Map<String, Object> category : (List<Map<String, Object>>) send(GET, "/api/account/" + id + "/available-topic-categories", null).getBody()) {
			if (CATEGORIES.contains(category.get("topicCategoryName"))) {
				expect(201, null, send(POST, "/api/account/" + id + "/topic-category", Map.of("topicCategoryId", category.get("topicCategoryId"))));
			}
		}
		expect(201, null, send(POST, "/api/topic-field-status", Map.of("accountName", name, "titles", titles("Open"),
				"avatarKey", "FIELD_STATUS_2", "color", "#00aa00")));
		String status = idOf(send(GET, "/api/topic-field-status/account/" + name + "/all", null).getBody(), null, null);
		expect(201, null, send(POST, "/api/topic-field", Map.of("accountName", name, "isRequired", true,
				"topicFieldTypeName", "TITLE_FIELD", "titles", titles("Title"))));
		expect(201, null, send(POST, "/api/topic-field", Map.of("accountName", name, "isRequired", true, "topicFieldTypeName",
				"STATUS_LIST", "titles", titles("Status"), "topicFieldListValues", List.of(Map.of("value", status)))));
		Object fields = ((Map<String, Object>) send(GET, "/api/topic-field/account/" + name + "?page=1&limit=10", null).getBody()).get("topicfields");
		titleField = idOf(fields, "topicFieldTypeName", "TITLE_FIELD");
		statusField = idOf(fields, "topicFieldTypeName", "STATUS_LIST");
		statusValue = idOf(send(GET, "/api/topic-field/" + statusField + "/statuses", null).getBody(), null, null);

		expect(201, null, send(POST, "/api/topic-screen", Map.of("accountName", name, "name", "Screen")));
		String screen = idOf(send(GET, "/api/topic-screen/account/" + name + "/all", null).getBody(), null, null);
		Map<String, Object> row = body(send(POST, "/api/topic-screen-row/" + screen, Map.of("layoutName", "FULL", "fields", List.of(Map.of("width", 100)))));
		Object container = ((List<Map<String, Object>>) row.get("fields")).get(0).get("id");
		for (String field : List.of(titleField, statusField)) {
			expect(201, null, send(POST, "/api/topic-screen-row-field/container/" + container, Map.of("fieldId", field)));
		}
		expect(201, null, send(POST, "/api/project-menu-schema", Map.of("accountName", name, "name", "Menu", "isDefault", true)));
		menuId = idOf(send(GET, "/api/project-menu-schema/account/" + name + "/all", null).getBody(), null, null);
		for (String category : List.of("TEST_CASE", "REQUIREMENT", "BACKLOG", "TEST_RUN", SUB)) {
			expect(201, null, send(POST, "/api/topic-type", Map.of("accountName", name, "name", category, "category", category, "avatarKey", "TOPIC_TYPE_2")));
			TYPES.put(category, idOf(send(GET, "/api/topic-type/account/" + name + "/all", null).getBody(), "name", category));
			expect(201, null, send(POST, "/api/topic-type-screen", Map.of("name", category, "topicTypeId", TYPES.get(category), "topicScreenId", screen)));
			Object typeScreens = body(send(GET, "/api/topic-type-screen/account/" + name + "?page=1&limit=10", null)).get("topicTypeScreens");
			expect(201, null, send(POST, "/api/project-menu-schema/" + menuId + "/topic-type-screen", Map.of("topicTypeScreenId", idOf(typeScreens, "name", category))));
		}
		accountId = id;
		account = name;
	}

	/**
	 * Calls the API as the seeded super admin.
	 */
	protected ResponseEntity<Object> send(HttpMethod method, String url, Object body) {
		if (token == null) {
			token = adminToken();
		}
		return call(method, url, token, body, Object.class);
	}

	/**
	 * Asserts the status and, unless null, the statusMessage of an answer; returns its body.
	 */
	protected static Map<String, Object> expect(int status, String message, ResponseEntity<Object> response) {
		assertEquals(status, response.getStatusCodeValue(), String.valueOf(response.getBody()));
		if (message != null) {
			assertEquals(message, body(response).get("statusMessage"));
		}
		return response.getBody() instanceof Map ? body(response) : null;
	}

	protected static Map<String, Object> body(ResponseEntity<Object> response) {
		return (Map<String, Object>) response.getBody();
	}

	/**
	 * The id of the item whose key holds value (or of the only item when key is null) in a list.
	 */
	protected static String idOf(Object list, String key, Object value) {
		List<Map<String, Object>> items = ((List<Map<String, Object>>) list).stream()
				.filter(i -> key == null || value.equals(i.get(key))).collect(Collectors.toList());
		assertEquals(1, items.size(), String.valueOf(list));
		return (String) items.get(0).get("id");
	}

	protected static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
	}

	protected static List<Map<String, String>> titles(String title) {
		return List.of(Map.of("title", title, "language", "EN"));
	}

	/**
	 * A project of the fixture's menu, with its default folders; returns its id.
	 */
	protected String project(String key) {
		expect(201, "PROJECT_ADDED", send(POST, "/api/project?withDefaultFolder=true",
				Map.of("accountName", account, "name", key, "key", key, "projectMenuSchemaId", menuId)));
		return (String) body(send(GET, "/api/project/" + key + "/account/" + account, null)).get("id");
	}

	/**
	 * The folder tree of a project's category, as answered by an import of no topic.
	 */
	protected Map<String, Object> folders(String projectId, String category) {
		return expect(201, null, send(POST, "/api/topic/" + category + "/project/" + projectId + "/import", Map.of("topics", List.of())));
	}

	/**
	 * The project's root folder of a category (the one made with the project).
	 */
	protected String folder(String projectId, String category) {
		return ((List<String>) ((Map<String, Object>) folders(projectId, category).get("root")).get("children")).get(0);
	}

	/**
	 * The fields of a new topic of the given type: its title and the fixture's status.
	 */
	protected static Map<String, Object> topicBody(String typeId, String title) {
		return Map.of("topicTypeId", typeId, "topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of(title)),
				Map.of("fieldId", statusField, "fieldValues", List.of(statusValue))));
	}

	/**
	 * A new topic in a folder; returns it as answered ("newTopic").
	 */
	protected Map<String, Object> topic(String folderId, String category, String title) {
		return (Map<String, Object>) expect(201, null, creating(() -> send(POST, "/api/topic/" + category + "/folder/" + folderId,
				topicBody(TYPES.get(category.toUpperCase()), title)))).get("newTopic");
	}

	/**
	 * Makes topics in a second of their own: a new topic's key follows the topic created last, and
	 * the test database keeps creation times to the second only.
	 */
	protected static <T> T creating(Supplier<T> call) {
		try {
			while (System.currentTimeMillis() / 1000 <= lastTopicSecond) {
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		T result = call.get();
		lastTopicSecond = System.currentTimeMillis() / 1000;
		return result;
	}

	/**
	 * The value of a field type in a topic as answered.
	 */
	protected static Object value(Map<String, Object> topic, String fieldType) {
		return ((List<Map<String, Object>>) topic.get("topicItemFieldValueDataList")).stream()
				.filter(f -> fieldType.equals(f.get("fieldType"))).findFirst().get().get("fieldValues");
	}

	/**
	 * Polls an asynchronous job's status until it has left IN_PROGRESS; returns its last answer.
	 */
	protected Map<String, Object> await(String url, String statusKey) throws InterruptedException {
		Map<String, Object> status = body(send(GET, url, null));
		for (int i = 0; i < 100 && "IN_PROGRESS".equals(status.get(statusKey)); i++) {
			Thread.sleep(200);
			status = body(send(GET, url, null));
		}
		return status;
	}
}
