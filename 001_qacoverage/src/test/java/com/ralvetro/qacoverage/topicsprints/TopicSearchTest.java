/*
 * Runs query-language searches, saved filters, list-view columns and topic ordering against a
 * project made fresh before each test. The project holds the test cases Login works and Logout
 * works and the requirement Users log in. Queries name a field by its stored title followed by its
 * type in brackets. search targets the TEST_CASE category across all folders, so the requirement
 * never counts.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * H5: topic search, saved filters, list views and ordering.
 */
class TopicSearchTest extends TopicFixtureTestBase {

	Project project;
	String search;

	@BeforeEach
	void project() {
		fixture();
		project = newProject();
		newTopic(project, "TEST_CASE", "Login works");
		newTopic(project, "TEST_CASE", "Logout works");
		newTopic(project, "REQUIREMENT", "Users log in");
		// All folders of the TEST_CASE category, first page of ten. Tests splice extra path parts
		// in before the question mark.
		search = "/api/topic-search/project/" + project.id() + "/TEST_CASE/folder/all?page=1&limit=10";
	}

	/**
	 * Search body: the query text, plus a sort field and a direction.
	 */
	Map<String, Object> query(String query, String field, String direction) {
		return Map.of("query", query, "order", Map.of("field", field, "direction", direction));
	}

	@Test
	void searchesSavesFiltersListViewsAndOrder() {
		String title = "\"" + FIX.get("TITLE_FIELD_TITLE") + "[TITLE_FIELD]\"";
		// Logout does not contain Login, so only the first test case matches, whose key ends in
		// TC1.
		JsonNode found = api(HttpMethod.POST, search, query(title + " CONTAINS \"Login\"", "CREATED_AT", "DESC"), 200);
		assertEquals(1, found.get("total").asInt());
		assertEquals(project.key() + "-TC1", found.get("topics").get(0).get("key").asText());

		JsonNode filter = api(HttpMethod.POST, "/api/topic-filter/project/" + project.id() + "/TEST_CASE",
				Map.of("name", "Logout", "isPublic", false, "isVisible", true, "query", title + " CONTAINS \"Logout\""), 201);
		// Inserts /filter/<id> before the query string, so the search runs the saved filter and no
		// body is sent.
		String byFilter = search.replace("?", "/filter/" + filter.get("id").asText() + "?");
		assertEquals(project.key() + "-TC2", api(HttpMethod.POST, byFilter, null, 200).get("topics").get(0).get("key").asText());
		// The project is new, so its only private filter is the one just saved.
		assertEquals(1, api(HttpMethod.GET, "/api/topic-filter/project/" + project.id() + "/TEST_CASE?filter=private", null, 200).size());

		String views = "/api/topic-list-view/TEST_CASE/project/" + project.id();
		// The TOPIC_KEY column's id comes from the list-view field list, not from FIX.
		String key = find(api(HttpMethod.GET, views + "/all-fields", null, 200), "fieldType", "TOPIC_KEY").get("fieldId").asText();
		JsonNode columns = api(HttpMethod.PUT, views, List.of(Map.of("fieldId", key, "fieldOrder", 1, "defaultField", true),
				Map.of("fieldId", FIX.get("STATUS_LIST"), "fieldOrder", 2, "defaultField", false)), 200);
		assertEquals(2, columns.size());
		// Columns come back in fieldOrder, so the status column, given order 2, is second.
		assertEquals(FIX.get("STATUS_LIST"), api(HttpMethod.GET, views, null, 200).get("columns").get(1).get("fieldId").asText());

		String order = "/api/topic-order/project/" + project.id() + "/BACKLOG";
		// A new project's BACKLOG order starts as DESC. The update answers 201, not 200.
		assertEquals("DESC", api(HttpMethod.GET, order, null, 200).get("orderDirection").asText());
		api(HttpMethod.PUT, order, Map.of("orderDirection", "ASC"), 201);
		assertEquals("ASC", api(HttpMethod.GET, order, null, 200).get("orderDirection").asText());
	}

	@Test
	void queryParsingAndValidation() {
		// Posted through rest rather than api(), so no status is checked and the answer is read as
		// text.
		String parsed = rest.postForObject("/api/topic-search/test",
				Map.of("query", "\"a[LABEL]\" = \"x\" AND \"b[TC_STATUS]\" IN (\"p\", \"q\") OR \"c[TOPIC_KEY]\" CONTAINS \"k\""), String.class);
		// AND joins the first two conditions into operation 1, as items 1.1 and 1.2. OR opens
		// operation 2 with item 2.1.
		assertTrue(parsed.contains("1.2name: b, type: TC_STATUS, operation: IN, options: p  q  \nOperation 2 : \t2.1name: c"), parsed);
		// CONTAINS on a LABEL field is answered with a text holding Wrong request.
		assertTrue(rest.postForObject("/api/topic-search/test", Map.of("query", "\"a[LABEL]\" CONTAINS \"x\""), String.class).contains("Wrong request"));

		String status = "\"" + FIX.get("STATUS_LIST_TITLE") + "[STATUS_LIST]\"";
		// Both test cases were created Open, so Open matches 2 and Done matches 0.
		assertEquals(2, api(HttpMethod.POST, search, query(status + " = \"Open" + SUFFIX + "\"", "TOPIC_KEY", "ASC"), 200).get("total").asInt());
		assertEquals(0, api(HttpMethod.POST, search, query(status + " IN (\"Done" + SUFFIX + "\")", "TOPIC_KEY", "ASC"), 200).get("total").asInt());
		// The type of another category finds nothing in this one.
		assertEquals(0, api(HttpMethod.POST, search, query("\"Type[TOPIC_TYPE]\" = \"REQUIREMENT" + SUFFIX + "\"", "CREATED_AT", "ASC"), 200)
				.get("total").asInt());
		// A field name without quotes and without a bracketed type is not a valid query.
		assertEquals("INVALID_QUERY", error(HttpMethod.POST, search, query("Title CONTAINS x", "CREATED_AT", "ASC"), 400));
		// A status value that doesn't exist is a query error, not an empty result.
		assertEquals("INVALID_QUERY", error(HttpMethod.POST, search, query(status + " = \"Unknown\"", "CREATED_AT", "ASC"), 400));
		assertEquals("QUERY_PARAMETER_IS_REQUIRED", error(HttpMethod.POST, search, query(" ", "CREATED_AT", "ASC"), 400));
		// The direction is case-sensitive, so asc fails where ASC works. TITLE is not an accepted
		// sort field, unlike CREATED_AT and TOPIC_KEY.
		assertEquals("INVALID_SORTING_DIRECTION", error(HttpMethod.POST, search, query(status + " = \"x\"", "CREATED_AT", "asc"), 400));
		assertEquals("INVALID_SORTING_FIELD", error(HttpMethod.POST, search, query(status + " = \"x\"", "TITLE", "ASC"), 400));
		// Saving a filter whose query doesn't parse is answered with this code.
		assertEquals("WRONG_TOPIC_TYPE_CATEGORY_USED", error(HttpMethod.POST, "/api/topic-filter/project/" + project.id() + "/TEST_CASE",
				Map.of("name", "bad", "isPublic", true, "isVisible", true, "query", "bad query"), 400));
		// private is an accepted filter value; mine is not.
		assertEquals("INVALID_FILTER", error(HttpMethod.GET, "/api/topic-filter/project/" + project.id() + "/TEST_CASE?filter=mine", null, 400));
	}

	@Test
	void listViewColumnRules() {
		String views = "/api/topic-list-view/TEST_CASE/project/" + project.id();
		Map<String, Object> title = Map.of("fieldId", FIX.get("TITLE_FIELD"), "fieldOrder", 1, "defaultField", false);
		// Two columns may not share an order.
		assertEquals("COLUMNS_SHOULD_HAVE_DISTINCT_ORDERS", error(HttpMethod.PUT, views,
				List.of(title, Map.of("fieldId", FIX.get("STATUS_LIST"), "fieldOrder", 1, "defaultField", false)), 400));
		// Orders must run on without gaps: 1 then 3 fails, while 1 then 2 passes.
		assertEquals("COLUMNS_SHOULD_HAVE_ORDERED_ORDERS", error(HttpMethod.PUT, views,
				List.of(title, Map.of("fieldId", FIX.get("STATUS_LIST"), "fieldOrder", 3, "defaultField", false)), 400));
		// A comment field can't be a column; this refusal answers 401.
		assertEquals("TOPIC_FIELD_NOT_SUPPORTED_IN_LSIT_VIEW", error(HttpMethod.PUT, views,
				List.of(Map.of("fieldId", FIX.get("ACTIVITY_COMMENT"), "fieldOrder", 1, "defaultField", false)), 401));
		// TEXT_FIELD exists in the account but isn't on the shared screen, so it can't be a
		// column.
		assertEquals("TOPIC_FIELD_NOT_DEFIND_IN_THIS_PROJECT_TOPIC_CATEGORY_SCREENS", error(HttpMethod.PUT, views,
				List.of(Map.of("fieldId", FIX.get("TEXT_FIELD"), "fieldOrder", 1, "defaultField", false)), 400));
		// A single title column is accepted, and the answer lists exactly one column.
		assertEquals(1, api(HttpMethod.PUT, views, List.of(title), 200).size());
		JsonNode restored = api(HttpMethod.PUT, views + "/restore", null, 200);
		assertEquals("TOPIC_KEY", restored.get(0).get("fieldType").asText());
		// Restore replaces the saved columns with the default set, which starts with the topic key
		// and holds more than one column.
		assertTrue(restored.size() > 1);
	}
}
