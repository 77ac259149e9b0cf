package com.ralvetro.qacoverage.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;

/**
 * Shared set-up of the Jira and Azure DevOps tests: the stand-ins, API calls as the super
 * administrator, and the smallest project with one topic, made through the program's own endpoints.
 */
abstract class IntegrationTestBase extends SaasTestBase {

	static final String ACC = "qacoverage";
	static final String NO_ID = "00000000-0000-0000-0000-000000000000";

	private String token;

	@BeforeEach
	void stubsAndSignIn() throws Exception {
		TestServers.startStub("jira", 8091);
		TestServers.startStub("azure", 8092);
		token = adminToken();
	}

	static String unique() {
		return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	/** Name of a new account, which the super administrator may also act in. */
	String otherAccount() {
		String name = "other" + unique().toLowerCase();
		api(201, POST, "/account", Map.of("name", name, "timezone", "UTC", "language", "EN", "maxProjectsNumber", 1, "maxUsersNumber", 1,
				"maxTopicsNumber", 0, "displayLastUsedProject", 5, "attachmentLimit", 1, "annualPrice", "0", "monthlyPrice", "0"));
		return name;
	}

	<T> ResponseEntity<T> api(HttpMethod method, String path, Object body, Class<T> type) {
		return call(method, "/api" + path, token, body, type);
	}

	/** Calls the API, checks the HTTP status and returns the body. */
	<T> T api(int status, HttpMethod method, String path, Object body) {
		ResponseEntity<Object> response = api(method, path, body, Object.class);
		assertEquals(status, response.getStatusCodeValue(), () -> path + " -> " + response.getBody());
		return (T) response.getBody();
	}

	/** Calls the API, checks the HTTP status and returns the statusMessage of the body. */
	String message(int status, HttpMethod method, String path, Object body) {
		return (String) this.<Map<String, Object>>api(status, method, path, body).get("statusMessage");
	}

	static String idWhere(List<Map<String, Object>> items, String key, Object value) {
		return (String) items.stream().filter(item -> value.equals(item.get(key))).findFirst().orElseThrow().get("id");
	}

	/** Id of the account's link type of the given kind (JIRA_LINK, AZURE_DEVOPS). */
	String linkType(String kind) {
		return idWhere(api(200, GET, "/topic-link-type/account/" + ACC + "/all", null), "linkType", kind);
	}

	/**
	 * A project on its own menu schema offering one requirement type, whose screen holds the title and
	 * status fields, and one requirement in its root folder. Returns the project id and the topic id.
	 */
	String[] projectWithTopic() {
		String s = unique();
		api(201, POST, "/topic-field-status", Map.of("titles", List.of(Map.of("title", "Open" + s, "language", "EN")),
				"accountName", ACC, "avatarKey", "FIELD_STATUS_2", "color", "#123456"));
		String statusId = (String) this.<List<Map<String, Object>>>api(200, GET, "/topic-field-status/account/" + ACC + "/all", null).stream()
				.filter(status -> status.get("titles").toString().contains("Open" + s)).findFirst().orElseThrow().get("id");
		String fields = "/topic-field/account/" + ACC + "?page=1&limit=1000";
		if (!api(200, GET, fields, null).toString().contains("=TITLE_FIELD")) {
			api(201, POST, "/topic-field", Map.of("titles", List.of(Map.of("title", "Title", "language", "EN")), "accountName", ACC,
					"isRequired", true, "topicFieldTypeName", "TITLE_FIELD"));
		}
		api(201, POST, "/topic-field", Map.of("titles", List.of(Map.of("title", "Status" + s, "language", "EN")), "accountName", ACC,
				"isRequired", true, "topicFieldTypeName", "STATUS_LIST", "topicFieldListValues", List.of(Map.of("value", statusId))));
		List<Map<String, Object>> allFields = this.<Map<String, List<Map<String, Object>>>>api(200, GET, fields, null).get("topicfields");
		String titleField = idWhere(allFields, "topicFieldTypeName", "TITLE_FIELD");
		String statusField = (String) allFields.stream().filter(field -> field.get("titles").toString().contains("Status" + s))
				.findFirst().orElseThrow().get("id");
		String statusValue = (String) this.<List<Map<String, Object>>>api(200, GET, "/topic-field/" + statusField + "/statuses", null)
				.get(0).get("id");
		api(201, POST, "/topic-type", Map.of("accountName", ACC, "name", "Req" + s, "category", "REQUIREMENT", "avatarKey", "TOPIC_TYPE_2"));
		String type = idWhere(api(200, GET, "/topic-type/account/" + ACC + "/all", null), "name", "Req" + s);
		api(201, POST, "/topic-screen", Map.of("accountName", ACC, "name", "Screen" + s));
		String screen = idWhere(api(200, GET, "/topic-screen/account/" + ACC + "/all", null), "name", "Screen" + s);
		Map<String, List<Map<String, Object>>> row = api(201, POST, "/topic-screen-row/" + screen,
				Map.of("layoutName", "FULL", "fields", List.of(Map.of("width", 12))));
		for (String field : List.of(titleField, statusField)) {
			api(201, POST, "/topic-screen-row-field/container/" + row.get("fields").get(0).get("id"), Map.of("fieldId", field));
		}
		api(201, POST, "/topic-type-screen", Map.of("name", "TypeScreen" + s, "topicScreenId", screen, "topicTypeId", type));
		String typeScreen = idWhere(this.<Map<String, List<Map<String, Object>>>>api(200, GET,
				"/topic-type-screen/account/" + ACC + "?page=1&limit=1000", null).get("topicTypeScreens"), "name", "TypeScreen" + s);
		String project = project(s, typeScreen);
		Map<String, Map<String, List<String>>> folders = api(201, POST, "/topic/requirement/project/" + project + "/import",
				Map.of("topics", List.of()));
		Map<String, Map<String, Object>> created = api(201, POST, "/topic/requirement/folder/" + folders.get("root").get("children").get(0),
				Map.of("topicTypeId", type, "topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of("Topic " + s)),
						Map.of("fieldId", statusField, "fieldValues", List.of(statusValue)))));
		return new String[] { project, (String) created.get("newTopic").get("id") };
	}

	/** A project on its own menu schema, which offers the given type screen if one is given. */
	String project(String s, String typeScreen) {
		api(201, POST, "/project-menu-schema", Map.of("accountName", ACC, "name", "Schema" + s, "isDefault", false));
		String schema = idWhere(api(200, GET, "/project-menu-schema/account/" + ACC + "/all", null), "name", "Schema" + s);
		if (typeScreen != null) {
			api(201, POST, "/project-menu-schema/" + schema + "/topic-type-screen", Map.of("topicTypeScreenId", typeScreen));
		}
		api(201, POST, "/project?withDefaultFolder=true", Map.of("accountName", ACC, "name", "Project" + s, "key", "K" + s,
				"projectMenuSchemaId", schema));
		return (String) this.<Map<String, Object>>api(200, GET, "/project/K" + s + "/account/" + ACC, null).get("id");
	}
}
