/*
 * Exercises the account's topic configuration endpoints over HTTP: topic types, custom fields with
 * ordered list values and translated titles, workflow statuses, screens built from rows and
 * containers, and type-screen schemes that bind a type to a screen. Each test builds what it needs
 * under unique names and then checks the status code and status message of both accepted and
 * refused changes. Order matters in several tests. An object must first be put in use before its
 * delete is refused, and the user must be removed before the delete succeeds.
 */
package com.ralvetro.qacoverage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * F1 topic types, F2 custom fields, F3 workflow statuses, F4 screens, F5 type-screen schemes.
 */
@SuppressWarnings("unchecked")
class TopicConfigTest extends ConfigTestBase {

	/**
	 * Fetches a resource and casts its JSON body to a map. The cast is checked against Map at
	 * runtime, so endpoints that answer with a list are read through send directly, as the
	 * screen-row test does.
	 */
	private Map<String, Object> get(String url) {
		return (Map<String, Object>) send(GET, url, null).getBody();
	}

	@Test
	void topicTypeIsCreatedEditedAndDeleted() {
		// The patch sends only the id and the description. The read that follows shows the
		// description changed.
		String id = topicType(unique("Story"), "BACKLOG");
		expect(200, "TOPIC_TYPE_UPDATED", send(PATCH, "/api/topic-type", Map.of("id", id, "description", "a user story")));
		assertEquals("a user story", get("/api/topic-type/" + id).get("description"));
		expect(200, "TOPIC_TYPE_DELETED", send(DELETE, "/api/topic-type?ids=" + id, null));
	}

	@Test
	void topicTypeRulesRefuseDuplicateNameUnknownCategoryOrAvatarAndDeletingATypeInUse() {
		String name = unique("Bug");
		String id = topicType(name, "BACKLOG");
		// Reuses the name of the type just created, with a category and avatar that other requests
		// accept, so only the name rule is left to refuse it.
		Map<String, Object> data = Map.of("accountName", ACCOUNT, "name", name, "category", "BACKLOG", "avatarKey", "TOPIC_TYPE_2");
		expect(400, "TOPIC_TYPE_NAME_USED", send(POST, "/api/topic-type", data));
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, "/api/topic-type", Map.of("accountName", ACCOUNT,
				"name", unique("Odd"), "category", "SPRINT", "avatarKey", "TOPIC_TYPE_2")));
		// FIELD_STATUS_2 belongs to the status avatars, as the status requests below use it, so a
		// topic type cannot find it.
		expect(400, "AVATAR_NOT_FOUND", send(POST, "/api/topic-type", Map.of("accountName", ACCOUNT,
				"name", unique("Odd"), "category", "BACKLOG", "avatarKey", "FIELD_STATUS_2")));
		// Binding the type to a scheme puts it in use. Only after this step is the delete refused,
		// and the refusal comes as 401 rather than 400.
		typeScreen(unique("Bug scheme"), id, mandatoryScreen(unique("Bug screen")));
		expect(401, "TOPIC_TYPE_USED", send(DELETE, "/api/topic-type?ids=" + id, null));
	}

	@Test
	void listFieldKeepsOrderedValuesAndTranslatedTitles() {
		String title = unique("Severity");
		String id = field("COMBOBOX_SINGLE_CHOICE", title, List.of("Minor", "Major"));
		Map<String, Object> added = (Map<String, Object>) send(POST, "/api/topic-field/" + id + "/value", Map.of("value", "Blocker")).getBody();
		// The list was created with two values at orders 1 and 2, so the appended value takes
		// order 3.
		assertEquals(3, added.get("order"));
		expect(400, "DUPLICATED_FIELD_LIST_VALUES", send(POST, "/api/topic-field/" + id + "/value", Map.of("value", "Major")));
		List<Map<String, Object>> values = (List<Map<String, Object>>) get("/api/topic-field/" + id).get("topicFieldListValues");
		// Deletes the first value, Minor. The others are renumbered from 1 without gaps: Major
		// goes from 2 to 1 and Blocker from 3 to 2, as the next two assertions show.
		expect(200, "TOPIC_FIELD_VALUE_DELETED", send(DELETE, "/api/topic-field/value/" + values.get(0).get("id"), null));
		values = (List<Map<String, Object>>) get("/api/topic-field/" + id).get("topicFieldListValues");
		assertEquals(List.of("Major", "Blocker"), values.stream().map(v -> v.get("value")).toList());
		assertEquals(List.of(1, 2), values.stream().map(v -> v.get("order")).toList());
		expect(200, "TOPIC_FIELD_TITLE_SAVED", send(PUT, "/api/topic-field/" + id + "/translate-title",
				Map.of("title", title + " FR", "language", "FR")));
		// The French title is stored beside the original and read back by its language code.
		assertEquals(title + " FR", get("/api/topic-field/" + id + "/translate-title/FR").get("title"));
		expect(200, "TOPIC_FIELD_DELETED", send(DELETE, "/api/topic-field?ids=" + id, null));
	}

	@Test
	void fieldRulesCheckTypeValuesAndUniqueness() {
		String title = unique("Area");
		field("TEXT_FIELD", title, null);
		// Same type and title as the field just made.
		expect(400, "FIELD_ALREADY_EXISTS", send(POST, "/api/topic-field", fieldData("TEXT_FIELD", title, null)));
		expect(400, "INVALID_FIELD_TYPE", send(POST, "/api/topic-field", fieldData("COLOR_WHEEL", unique("X"), null)));
		// A list type needs at least one value. An empty list and a list with repeated values get
		// different messages.
		expect(400, "INVALID_FIELD_LIST_VALUES", send(POST, "/api/topic-field", fieldData("CHECKBOX_LIST", unique("X"), List.of())));
		expect(400, "FIELD_VALUE_ALREADY_EXISTS", send(POST, "/api/topic-field", fieldData("CHECKBOX_LIST", unique("X"), List.of("a", "a"))));
		// A status list takes status ids, as the workflow test shows, so a plain text value is
		// refused.
		expect(400, "INVALID_FIELD_STATUS_LIST_VALUES", send(POST, "/api/topic-field", fieldData("STATUS_LIST", unique("X"), List.of("Open"))));
		accountField("TITLE_FIELD");
		// Once the account has a title field, creating another field of that type is refused, so
		// the type can exist only once per account.
		expect(400, "UNIQUE_FIELD_ALREADY_ADDED", send(POST, "/api/topic-field", fieldData("TITLE_FIELD", unique("X"), null)));
	}

	@Test
	void workflowStatusTitlesAreUniquePerLanguageAndAStatusInUseStays() {
		String title = unique("Review");
		String id = status(title);
		// The title was just used by another status. The refusal comes with 401.
		expect(401, "STATUS_TITLE_ALREADY_USED", send(POST, "/api/topic-field-status", Map.of("titles", titles(title),
				"accountName", ACCOUNT, "avatarKey", "FIELD_STATUS_2", "color", "#000000")));
		// TOPIC_TYPE_2 is a topic type avatar, so a status refuses it.
		expect(400, "INVALID_AVATAR", send(POST, "/api/topic-field-status", Map.of("titles", titles(unique("X")),
				"accountName", ACCOUNT, "avatarKey", "TOPIC_TYPE_2", "color", "#000000")));
		expect(200, "TOPIC_FIELD_STATUS_TITLE_SAVED", send(PUT, "/api/topic-field-status/" + id + "/translate-title",
				Map.of("title", title + " FR", "language", "FR")));
		assertEquals(title + " FR", get("/api/topic-field-status/" + id + "/translate-title/FR").get("title"));
		expect(200, "TOPIC_FIELD_UPDATED", send(PATCH, "/api/topic-field-status", Map.of("id", id, "color", "#ff0000")));
		assertEquals("#ff0000", get("/api/topic-field-status/" + id).get("color"));
		// The title check also runs on updates: renaming a second status to the first status's
		// title is refused.
		expect(401, "STATUS_TITLE_ALREADY_USED", send(PATCH, "/api/topic-field-status", Map.of("id", status(unique("Other")),
				"titles", titles(title))));
		// A status list field holding the status puts that status in use. Adding the same status
		// to the field again counts as a duplicate.
		String list = field("STATUS_LIST", unique("Flow"), List.of(id));
		expect(400, "DUPLICATED_FIELD_LIST_VALUES", send(POST, "/api/topic-field/" + list + "/status", Map.of("value", id)));
		// The delete is refused while the field uses the status. It succeeds only after that field
		// is deleted.
		expect(401, "TOPIC_FIELD_STATUS_USED", send(DELETE, "/api/topic-field-status?ids=" + id, null));
		expect(200, "TOPIC_FIELD_DELETED", send(DELETE, "/api/topic-field?ids=" + list, null));
		expect(200, "TOPIC_FIELD_STATUS_DELETED", send(DELETE, "/api/topic-field-status?ids=" + id, null));
	}

	@Test
	void screenRowsHoldFieldsOnce() {
		String fieldId = field("TEXT_AREA", unique("Notes"), null);
		String screenId = screen(unique("Notes screen"), fieldId);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) send(GET, "/api/topic-screen-row/screen/" + screenId, null).getBody();
		// The row body nests fields inside containers. The first entry of the first row is a
		// container, and its children hold the fields placed on the screen.
		Map<String, Object> container = ((List<Map<String, Object>>) rows.get(0).get("fields")).get(0);
		assertEquals(fieldId, ((List<Map<String, Object>>) container.get("children")).get(0).get("fieldId"));
		// A field that is already on the screen is left out of the screen's available fields.
		assertNull(find("/api/topic-screen/" + screenId + "/available-fields", item -> fieldId.equals(item.get("fieldId"))));
		expect(400, "FIELD_ALREADY_ADDED", send(POST, "/api/topic-screen-row-field/container/" + container.get("id"), Map.of("fieldId", fieldId)));
		// A row that still holds a field cannot be deleted.
		expect(401, "TOPIC_SCREEN_CONTAINS_FIELD", send(DELETE, "/api/topic-screen-row/" + rows.get(0).get("id"), null));
		expect(400, "INVALID_DATA", send(POST, "/api/topic-screen-row/" + screenId, Map.of("layoutName", "DIAGONAL",
				"fields", List.of(Map.of("width", 100)))));
		// Screen names are unique per account. The name is read back from the existing screen.
		expect(400, "TOPIC_SCREEN_NAME_USED", send(POST, "/api/topic-screen", Map.of("accountName", ACCOUNT,
				"name", get("/api/topic-screen/" + screenId).get("name"))));
	}

	@Test
	void typeScreenNeedsTheMandatoryFieldsAndKeepsItsScreen() {
		String typeId = topicType(unique("Check"), "TEST_CASE");
		String bare = screen(unique("Bare screen"), field("TEXT_FIELD", unique("Only"), null));
		// The bare screen holds only a text field, which lacks the fields a TEST_CASE type
		// requires, so the scheme is refused.
		expect(401, "TOPIC_TYPE_MANDATORY_FIELD_MISSING", send(POST, "/api/topic-type-screen",
				Map.of("name", unique("Scheme"), "topicTypeId", typeId, "topicScreenId", bare)));
		String screenId = mandatoryScreen(unique("Full screen"));
		String name = unique("Scheme");
		String id = typeScreen(name, typeId, screenId);
		assertEquals(screenId, get("/api/topic-type-screen/" + id).get("topicScreenId"));
		expect(400, "TOPIC_TYPE_SCREEN_NAME_USED", send(POST, "/api/topic-type-screen",
				Map.of("name", name, "topicTypeId", typeId, "topicScreenId", screenId)));
		expect(401, "TOPIC_SCREEN_USED", send(DELETE, "/api/topic-screen?ids=" + screenId, null));
		// A sub-category type gets its own scheme. The sprint screen that follows carries the
		// sprint list next to title and status fields, and switching the scheme to it is refused.
		String sub = typeScreen(unique("Sub scheme"), topicType(unique("Sub check"), "SUB_CATEGORY_TEST_CASE"), mandatoryScreen(unique("Sub screen")));
		String sprintScreen = screen(unique("Sprint screen"), accountField("TITLE_FIELD"),
				field("STATUS_LIST", unique("Status"), List.of(status(unique("Open")))), accountField("SPRINT_LIST"));
		expect(401, "SUB_CATEGORY_SHOULD_NOT_USE_SPRINT_LIST", send(PATCH, "/api/topic-type-screen", Map.of("id", sub, "topicScreenId", sprintScreen)));
		// Deleting the scheme frees its screen, so both screens can then be deleted in one request
		// with comma-separated ids.
		expect(200, "TOPIC_TYPE_DELETED", send(DELETE, "/api/topic-type-screen?ids=" + id, null));
		expect(200, "TOPIC_SCREEN_DELETED", send(DELETE, "/api/topic-screen?ids=" + screenId + "," + bare, null));
	}
}
