/*
 * Base for configuration tests that build their objects through the REST API as the seeded super
 * admin. Each creating helper posts the object, asserts the 201 status and message, and then finds
 * the new object in the account's list by its title or name to return its id. Higher helpers chain
 * the lower ones: mandatoryScreen makes a status, a status-list field holding it, the account's
 * title field and a screen showing both. Callers pass names from unique, so repeated runs on the
 * same account do not collide and the first-match lookup finds the right item.
 */
package com.ralvetro.qacoverage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;

/**
 * What the configuration tests share: calls as the seeded super admin, and the configuration
 * objects (workflow statuses, fields, screens, topic types, type-screens, menus) made through the API.
 */
@SuppressWarnings("unchecked")
public abstract class ConfigTestBase extends SaasTestBase {

	protected static final String ACCOUNT = "qacoverage";
	/**
	 * A single page of up to 1000 fields; a field past that page would not be found by findId.
	 */
	protected static final String FIELDS = "/api/topic-field/account/" + ACCOUNT + "?page=1&limit=1000";

	/**
	 * Fetched lazily on the first send; JUnit makes a new instance per test method by default, so
	 * each test logs in once.
	 */
	private String token;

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
	 * Asserts the HTTP status and, unless null, the statusMessage of an answer.
	 */
	protected static void expect(int status, String message, ResponseEntity<Object> response) {
		// The body goes into the failure message so that a wrong status shows what the server
		// answered.
		assertEquals(status, response.getStatusCodeValue(), String.valueOf(response.getBody()));
		if (message != null) {
			// The cast assumes a JSON object body whenever a message is expected.
			assertEquals(message, ((Map<String, Object>) response.getBody()).get("statusMessage"));
		}
	}

	protected static String unique(String prefix) {
		// Keeps the first 8 characters of a random UUID, for example "Menu-" followed by 8 hex
		// digits.
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * The first item matching, from an answer that is a list or a page holding one list.
	 */
	protected Map<String, Object> find(String url, Predicate<Map<String, Object>> match) {
		Object body = send(GET, url, null).getBody();
		// For a page, the first value that is a list is taken; when no value is a list, the empty
		// list makes find return null.
		List<Map<String, Object>> items = body instanceof List ? (List<Map<String, Object>>) body
				: ((Map<String, Object>) body).values().stream().filter(List.class::isInstance).map(List.class::cast)
						.findFirst().orElse(List.of());
		return items.stream().filter(match).findFirst().orElse(null);
	}

	protected String findId(String url, Predicate<Map<String, Object>> match) {
		Map<String, Object> item = find(url, match);
		// Returns null when nothing matches; callers pass that on, so a missing object shows up
		// later as a failed call.
		return item == null ? null : (String) item.get("id");
	}

	protected static Predicate<Map<String, Object>> named(String name) {
		return item -> name.equals(item.get("name"));
	}

	protected static Predicate<Map<String, Object>> titled(String title) {
		// Matches a title in any language; an item without a titles list throws
		// NullPointerException.
		return item -> ((List<Map<String, Object>>) item.get("titles")).stream().anyMatch(t -> title.equals(t.get("title")));
	}

	protected static List<Map<String, Object>> titles(String title) {
		return List.of(Map.of("title", title, "language", "EN"));
	}

	/**
	 * A workflow status; returns its id.
	 */
	protected String status(String title) {
		expect(201, "TOPIC_FIELD_STATUS_ADDED", send(POST, "/api/topic-field-status",
				Map.of("titles", titles(title), "accountName", ACCOUNT, "avatarKey", "FIELD_STATUS_2", "color", "#3366ff")));
		return findId("/api/topic-field-status/account/" + ACCOUNT + "/all", titled(title));
	}

	protected static Map<String, Object> fieldData(String type, String title, List<String> values) {
		// A HashMap because the list values may be added after it is built.
		Map<String, Object> body = new HashMap<>(Map.of("titles", titles(title), "accountName", ACCOUNT, "isRequired", false,
				"topicFieldTypeName", type));
		if (values != null) {
			List<Map<String, String>> listValues = new ArrayList<>();
			// Each value becomes an object with a value key; for a STATUS_LIST these are status
			// ids.
			values.forEach(value -> listValues.add(Map.of("value", value)));
			body.put("topicFieldListValues", listValues);
		}
		return body;
	}

	/**
	 * A custom field (values for list types, status ids for a status list); returns its id.
	 */
	protected String field(String type, String title, List<String> values) {
		expect(201, "TOPIC_FIELD_ADDED", send(POST, "/api/topic-field", fieldData(type, title, values)));
		return findId(FIELDS, titled(title));
	}

	/**
	 * The account's field of a type allowed once per account (e.g. TITLE_FIELD), made on first use.
	 */
	protected String accountField(String type) {
		// The answer is not checked, so a refusal when the account already has this field does not
		// fail the test; the lookup by type then returns the one field of that type.
		send(POST, "/api/topic-field", fieldData(type, unique(type), null));
		return findId(FIELDS, item -> type.equals(item.get("topicFieldTypeName")));
	}

	/**
	 * A screen with one full-width row showing the given fields; returns the screen id.
	 */
	protected String screen(String name, String... fieldIds) {
		expect(201, "TOPIC_SCREEN_ADDED", send(POST, "/api/topic-screen", Map.of("accountName", ACCOUNT, "name", name)));
		String screenId = findId("/api/topic-screen/account/" + ACCOUNT + "/all", named(name));
		// Adds one FULL row with a single container of width 100; the answer lists the row's
		// containers, and the first one's id is where the fields go.
		Map<String, Object> row = (Map<String, Object>) send(POST, "/api/topic-screen-row/" + screenId,
				Map.of("layoutName", "FULL", "fields", List.of(Map.of("width", 100)))).getBody();
		Object container = ((List<Map<String, Object>>) row.get("fields")).get(0).get("id");
		for (String fieldId : fieldIds) {
			// Every field goes into that same container, in the order given, and only the 201
			// status is checked.
			expect(201, null, send(POST, "/api/topic-screen-row-field/container/" + container, Map.of("fieldId", fieldId)));
		}
		return screenId;
	}

	/**
	 * A screen showing the fields every topic type needs: the title and a status list.
	 */
	protected String mandatoryScreen(String name) {
		// The status must exist before the status list that lists it.
		String statusList = field("STATUS_LIST", unique("Status"), List.of(status(unique("Open"))));
		return screen(name, accountField("TITLE_FIELD"), statusList);
	}

	/**
	 * A topic type of a category (TopicTypeCategories name); returns its id.
	 */
	protected String topicType(String name, String category) {
		expect(201, "TOPIC_TYPE_ADDED", send(POST, "/api/topic-type",
				Map.of("accountName", ACCOUNT, "name", name, "category", category, "avatarKey", "TOPIC_TYPE_2")));
		// The name must be unique in the account, since the lookup returns the first match.
		return findId("/api/topic-type/account/" + ACCOUNT + "/all", named(name));
	}

	/**
	 * A type-screen scheme joining a topic type to a screen; returns its id.
	 */
	protected String typeScreen(String name, String typeId, String screenId) {
		expect(201, "TOPIC_TYPE_SCREEN_ADDED", send(POST, "/api/topic-type-screen",
				Map.of("name", name, "topicTypeId", typeId, "topicScreenId", screenId)));
		return findId("/api/topic-type-screen/account/" + ACCOUNT + "?page=1&limit=1000", named(name));
	}

	/**
	 * A project menu schema (not the default one); returns its id.
	 */
	protected String menu(String name) {
		expect(201, "PROJECT_MENU_SCHEMA_ADDED", send(POST, "/api/project-menu-schema",
				Map.of("accountName", ACCOUNT, "name", name, "isDefault", false)));
		return findId("/api/project-menu-schema/account/" + ACCOUNT + "/all", named(name));
	}
}
