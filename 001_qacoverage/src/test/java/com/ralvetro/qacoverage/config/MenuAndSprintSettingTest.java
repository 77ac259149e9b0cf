/*
 * Tests project menu schemas and the sprint board settings tied to a menu, building the content
 * with the ConfigTestBase helpers. A type-screen added to a menu is filed under a menu category
 * named after its topic type's category. The tests translate category titles, rename and delete a
 * menu, and check the refusals for duplicates, a sub-category without its parent and a reused
 * title. The sprint test adds a backlog type-screen whose screen shows a sprint list and an
 * assignee, so the menu offers a sprint source; it then checks the setting that source creates,
 * its validation and its columns.
 */
package com.ralvetro.qacoverage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/**
 * F6 project menu schemas, F7 sprint board settings.
 */
@SuppressWarnings("unchecked")
class MenuAndSprintSettingTest extends ConfigTestBase {

	private static final String MENU = "/api/project-menu-schema/";
	private static final String SPRINT = "/api/sprint-setting/";

	/**
	 * Each call makes a fresh status, status list, screen, topic type and scheme, so no
	 * type-screen is shared between tests; extra fields go after the title and status list in the
	 * same container.
	 */
	private String typeScreenOf(String category, String... extraFields) {
		String statusList = field("STATUS_LIST", unique("Status"), List.of(status(unique("Open"))));
		List<String> fields = new ArrayList<>(List.of(accountField("TITLE_FIELD"), statusList));
		fields.addAll(List.of(extraFields));
		String screenId = screen(unique("Screen"), fields.toArray(String[]::new));
		return typeScreen(unique("Scheme"), topicType(unique("Type"), category), screenId);
	}

	/** Adds a type-screen to a menu; returns the id of the menu's category it went to. */
	private String addToMenu(String menuId, String typeScreenId) {
		ResponseEntity<Object> added = send(POST, MENU + menuId + "/topic-type-screen", Map.of("topicTypeScreenId", typeScreenId));
		expect(201, null, added);
		// The id in the answer belongs to the menu category the type-screen went to, and it is
		// what the translate-title calls take.
		return (String) ((Map<String, Object>) added.getBody()).get("id");
	}

	private Object title(String categoryId, String language) {
		return ((Map<String, Object>) send(GET, MENU + "topic-category/" + categoryId + "/translate-title/" + language, null).getBody()).get("title");
	}

	@Test
	void menuGroupsTypeScreensByCategoryWithTranslatedTitles() {
		String menuId = menu(unique("Menu"));
		String categoryId = addToMenu(menuId, typeScreenOf("TEST_CASE"));
		List<Map<String, Object>> categories = (List<Map<String, Object>>) send(GET, MENU + menuId + "/topic-categories", null).getBody();
		// Exactly one category, named after the topic type's category.
		assertEquals(List.of("TEST_CASE"), categories.stream().map(c -> c.get("topicCategoryName")).toList());
		// A first French title is answered 200 with CATEGORY_TITLE_ALREADY_SAVED, so this is the
		// message for a successful save.
		expect(200, "CATEGORY_TITLE_ALREADY_SAVED", send(PUT, MENU + "topic-category/" + categoryId + "/translate-title",
				Map.of("title", "Cas de test", "language", "FR")));
		assertEquals("Cas de test", title(categoryId, "FR"));
		String name = unique("Renamed menu");
		// The PATCH goes to the collection path, with the id in the body rather than in the URL.
		expect(200, "PROJECT_MENU_SCHEMA_UPDATED", send(PATCH, MENU, Map.of("id", menuId, "name", name)));
		assertEquals(name, ((Map<String, Object>) send(GET, MENU + menuId, null).getBody()).get("name"));
		expect(200, "PROJECT_MENU_SCHEMA_DELETED", send(DELETE, MENU + "?ids=" + menuId, null));
	}

	@Test
	void menuRulesKeepNamesTypeScreensParentsAndCategoryTitlesApart() {
		String name = unique("Menu");
		String menuId = menu(name);
		// A second schema with the same name is refused.
		expect(400, "USED_PROJECT_MENU_SCHEMA_NAME", send(POST, MENU, Map.of("accountName", ACCOUNT, "name", name, "isDefault", false)));
		String testCases = typeScreenOf("TEST_CASE");
		String testCaseCategory = addToMenu(menuId, testCases);
		// The same type-screen cannot be added twice to one menu.
		expect(400, "TOPIC_TYPE_SCREEN_ALREADY_ADDED", send(POST, MENU + menuId + "/topic-type-screen", Map.of("topicTypeScreenId", testCases)));
		// The SUB_CATEGORY_REQUIREMENT type-screen is refused while the menu has no REQUIREMENT
		// category, which is only added on the next line.
		expect(400, "SUB_CATEGORY_CANNOT_BE_ADDED_WITHOUT_PARENT_CATEGORY", send(POST, MENU + menuId + "/topic-type-screen",
				Map.of("topicTypeScreenId", typeScreenOf("SUB_CATEGORY_REQUIREMENT"))));
		String requirementCategory = addToMenu(menuId, typeScreenOf("REQUIREMENT"));
		// a category title may not repeat another category's title in the same menu and language
		Object testCaseTitle = title(testCaseCategory, "EN");
		expect(401, "CATEGORY_TITLE_ALREADY_USED", send(PUT, MENU + "topic-category/" + requirementCategory + "/translate-title",
				Map.of("title", testCaseTitle, "language", "EN")));
		// Saving a category's own current title again is accepted, so the rule compares only
		// against other categories.
		expect(200, "CATEGORY_TITLE_ALREADY_SAVED", send(PUT, MENU + "topic-category/" + testCaseCategory + "/translate-title",
				Map.of("title", testCaseTitle, "language", "EN")));
		// A type-screen still used by a menu cannot be deleted.
		expect(401, "TOPIC_TYPE_SCREEN_USED", send(DELETE, "/api/topic-type-screen?ids=" + testCases, null));
	}

	@Test
	void sprintSettingKeepsSourcesLengthWorkingDaysAndColumns() {
		String menuId = menu(unique("Sprint menu"));
		// a category's sprint source is offered once its screens show the sprint list and an assignee
		addToMenu(menuId, typeScreenOf("BACKLOG", accountField("SPRINT_LIST"), field("PROJECT_USER_LIST_SINGLE_CHOICE", unique("Assignee"), null)));
		// If no BACKLOG_SPRINT source is offered, find returns null and the next line throws
		// NullPointerException.
		Map<String, Object> source = find(SPRINT + "available-sprint-sources/project-menu/" + menuId,
				item -> "BACKLOG_SPRINT".equals(item.get("sprintSourceName")));
		Map<String, Object> body = Map.of("sprintSourceId", source.get("sprintSourceId"));
		expect(201, null, send(POST, SPRINT + "sprint-source/project-menu/" + menuId, body));
		// the setting the first source makes works Monday to Friday
		assertEquals(List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"),
				((Map<String, Object>) send(GET, SPRINT + "project-menu/" + menuId, null).getBody()).get("workingDays"));
		// Adding the same source a second time is refused.
		expect(400, "SPRINT_TYPE_ALREADY_ADDED", send(POST, SPRINT + "sprint-source/project-menu/" + menuId, body));
		expect(200, "SPRINT_SETTING_UPDATED", send(PUT, SPRINT + "project-menu/" + menuId,
				Map.of("defaultSprintLength", "ONE_WEEK", "workingDays", List.of("MONDAY", "TUESDAY"))));
		Map<String, Object> setting = (Map<String, Object>) send(GET, SPRINT + "project-menu/" + menuId, null).getBody();
		assertEquals("ONE_WEEK", setting.get("defaultSprintLength"));
		assertEquals(List.of("MONDAY", "TUESDAY"), setting.get("workingDays"));
		// A wrong length and a wrong day name are refused with separate messages.
		expect(400, "WRONG_SPRINT_LENGTH", send(PUT, SPRINT + "project-menu/" + menuId, Map.of("defaultSprintLength", "FORTNIGHT")));
		expect(400, "WRONG_SPRINT_WORKING_DAYS", send(PUT, SPRINT + "project-menu/" + menuId, Map.of("workingDays", List.of("SOMEDAY"))));
		// a new board starts with To Do, In Progress and Done; To Do and Done stay
		List<Map<String, Object>> columns = (List<Map<String, Object>>) send(GET, SPRINT + "columns/project-menu/" + menuId, null).getBody();
		assertEquals(List.of("TO_DO", "IN_PROGRESS", "DONE"), columns.stream().map(c -> c.get("sprintColumnCategoryName")).toList());
		// The first column is TO_DO, and deleting it is refused.
		expect(401, "SPRINT_COLUMN_SHOULD_NOT_BE_DELETED", send(DELETE, SPRINT + "column/" + columns.get(0).get("id"), null));
		// A second column in the TO_DO category is refused, while the IN_PROGRESS category takes
		// one on the next call.
		expect(401, "UNIQUE_SPRINT_COLUMN_CATEGORY_ALREADY_ADDED", send(POST, SPRINT + "column/project-menu/" + menuId,
				Map.of("name", "Backlog", "sprintColumnCategoryId", columns.get(0).get("sprintColumnCategoryId"))));
		List<Map<String, Object>> added = (List<Map<String, Object>>) send(POST, SPRINT + "column/project-menu/" + menuId,
				Map.of("name", "Review", "sprintColumnCategoryId", columns.get(1).get("sprintColumnCategoryId"))).getBody();
		// The answer is the whole list: Review goes after In Progress and before Done, so it sits
		// at index 2, which the delete uses.
		assertEquals(List.of("To Do", "In Progress", "Review", "Done"), added.stream().map(c -> c.get("name")).toList());
		expect(200, "SPRINT_COLUMN_DELETED", send(DELETE, SPRINT + "column/" + added.get(2).get("id"), null));
	}
}
