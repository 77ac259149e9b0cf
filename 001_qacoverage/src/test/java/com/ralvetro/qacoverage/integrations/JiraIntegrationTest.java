/*
 * Drives the program's Jira endpoints over HTTP against the stub server that the base class starts
 * on port 8091. It covers basic-auth and three-legged connections, browsing Jira projects and
 * issues, creating and reading issues, linking a program project to Jira project ids, and linking
 * topics to issues. Each test takes a fresh suffix from unique() so that names and keys never
 * clash in the shared ACC account. Each test then builds its state through the connection, link
 * and createIssue helpers and the base class's project and projectWithTopic. Failures are checked
 * by HTTP status and the returned statusMessage.
 */
package com.ralvetro.qacoverage.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ralvetro.qacoverage.TestServers;

/**
 * K1 Jira connections, K2 browse Jira and create issues, G3 link a project to Jira, H11 Jira links on
 * topics; against the Jira stand-in.
 */
class JiraIntegrationTest extends IntegrationTestBase {

	/**
	 * Port 8091 must match the one the base class starts the Jira stub on.
	 */
	static final String JIRA = "http://" + TestServers.HOST + ":8091";
	static final String ADD = "/jira-connector/add/account/" + ACC;
	static final String RES = "/jira-resources/";

	/**
	 * Body for a basic-auth connection; the stub accepts "jira-api-token" and refuses other
	 * tokens, as the check test shows.
	 */
	static Map<String, Object> basic(String name, String apiToken) {
		return Map.of("name", name, "authorizationType", "JIRA_BASIC_AUTH", "serverUrl", JIRA, "username", "jira.user@example.com",
				"apiToken", apiToken);
	}

	/**
	 * Body for a three-legged connection; each code can be redeemed once. The serverUrl sent is
	 * not the one the connection ends up with.
	 */
	static Map<String, Object> threeLegged(String name, String code) {
		return Map.of("name", name, "authorizationType", "JIRA_3LO_AUTH", "code", code, "serverUrl", "https://site.example",
				"connectionType", "CLOUD");
	}

	String connection(String name) {
		return (String) this.<Map<String, Object>>api(201, POST, ADD, basic(name, "jira-api-token")).get("id");
	}

	/**
	 * Jira project ids are numbers, so they are sent as long varargs; no ids is allowed by the
	 * helper.
	 */
	Map<String, Object> link(int status, String project, String connection, long... jiraProjects) {
		return api(status, PATCH, "/jira-project-connection/account/" + ACC + "/project/" + project,
				Map.of("jiraConnectionId", connection, "jiraProjectsIds", jiraProjects));
	}

	/**
	 * Uses a fixed issue type id. The Jira project goes in the body, so it can differ from the
	 * projects the program project links.
	 */
	Map<String, Object> createIssue(int status, String connection, String project, String summary, long jiraProject) {
		return api(status, POST, RES + "issue/add/account/" + ACC + "/jira-connection/" + connection + "/project/" + project,
				Map.of("fields", Map.of("summary", summary, "issuetype", Map.of("id", "10002"), "project", Map.of("id", jiraProject)),
						"requestDescription", "Steps to reproduce"));
	}

	/**
	 * Returns the body's toString so callers can match on it with contains; the search parameter
	 * is added only when one is given.
	 */
	String issues(String connection, long jiraProject, String search) {
		return api(200, GET, RES + "issue/account/" + ACC + "/jira-connection/" + connection + "/jira-project/" + jiraProject
				+ "?page=1&limit=10" + (search == null ? "" : "&search=" + search), null).toString();
	}

	@Test
	void basicAuthAndThreeLeggedConnectionsListTheJiraProjects() {
		String s = unique();
		Map<String, Object> basic = api(201, POST, ADD, basic("basic-" + s, "jira-api-token"));
		// The basic-auth avatar comes from the stub's server URL.
		assertEquals(JIRA + "/avatars/user-32x32.png", basic.get("instanceAvatar"));
		Map<String, Object> threeLegged = api(201, POST, ADD, threeLegged("3lo-" + s, "code-" + s));
		// The three-legged connection reports the stub's URL, not the serverUrl it was created
		// with.
		assertEquals(JIRA, threeLegged.get("url"));
		// Both names contain s, so the search finds exactly these two.
		assertEquals(2, this.<Map<String, Object>>api(200, GET, "/jira-connector/account/" + ACC + "?page=1&limit=10&search=" + s, null).get("total"));
		for (Map<String, Object> connection : List.of(basic, threeLegged)) {
			Map<String, Object> projects = api(200, GET, RES + "project/account/" + ACC + "/jira-connection/" + connection.get("id") + "?page=1&limit=10", null);
			assertEquals(3, projects.get("total"));
			// The stub serves three projects, returned in the key order DEMO, QA, WEB.
			assertEquals("[DEMO, QA, WEB]", ((List<Map<String, Object>>) projects.get("projects")).stream().map(p -> p.get("key")).toList().toString());
		}
	}

	@Test
	void connectionsNeedRightCredentialsUnusedNamesAndFreshCodes() {
		String s = unique();
		// The check endpoint tests credentials without saving a connection.
		assertEquals("JIRA_CONNECTION_SUCCESS", message(200, POST, "/jira-connector/basic-auth/check", basic("x", "jira-api-token")));
		assertEquals("JIRA_CONNECTION_FAILED", message(401, POST, "/jira-connector/basic-auth/check", basic("x", "wrong")));
		assertEquals("JIRA_CONNECTION_FAILED", message(401, POST, ADD, basic("bad-" + s, "wrong")));
		// A failed add leaves no connection behind.
		assertEquals(0, this.<Map<String, Object>>api(200, GET, "/jira-connector/account/" + ACC + "?page=1&limit=10&search=bad-" + s, null).get("total"));
		connection("dup-" + s);
		assertEquals("JIRA_CONNECTION_NAME_USED", message(400, POST, ADD, basic("dup-" + s, "jira-api-token")));
		assertEquals("INVALID_DATA", message(400, POST, ADD, Map.of("name", "x-" + s, "authorizationType", "OAUTH1")));
		api(201, POST, ADD, threeLegged("once-" + s, "code-" + s));
		// A reused code is refused; the body is read as a String because it is not necessarily a
		// JSON object.
		assertEquals(400, api(POST, ADD, threeLegged("twice-" + s, "code-" + s), String.class).getStatusCodeValue());
		assertEquals("JIRA_CONNECTION_NOT_FOUND", message(404, GET, "/jira-connector/" + NO_ID, null));
		// A malformed id gives 400, whereas a well-formed unknown one gives 404.
		assertEquals("INVALID_DATA", message(400, GET, "/jira-connector/not-an-id", null));
	}

	@Test
	void issueCreatedThroughTheProgramIsFoundAgain() {
		String s = unique();
		String connection = connection("issues-" + s);
		String project = project(s, null);
		link(200, project, connection, 10010);
		List<Map<String, Object>> types = api(200, GET, RES + "issue-types/account/" + ACC + "/jira-connection/" + connection + "/jira-project/10010", null);
		// Issue types come back as a bare list in the order Task, Bug, Story.
		assertEquals("[Task, Bug, Story]", types.stream().map(t -> t.get("name")).toList().toString());
		Map<String, Object> issue = createIssue(200, connection, project, "Login fails " + s, 10010);
		String key = (String) issue.get("key");
		// The new issue is found by its summary suffix, its full key, and its key minus the first
		// three characters. The trailing comma in "key=" + key + "," keeps one key from matching a
		// longer one.
		for (String search : List.of(s, key, key.substring(3))) {
			assertTrue(issues(connection, 10010, search).contains("key=" + key + ","), search);
		}
		Map<String, Map<String, Object>> found = api(200, GET, RES + "issue/" + issue.get("id") + "/account/" + ACC + "/jira-connection/" + connection, null);
		assertEquals("Login fails " + s, found.get("fields").get("summary"));
	}

	@Test
	void browsingMapsJiraErrorsAndCreationNeedsTheLinkedProject() {
		String s = unique();
		String connection = connection("rules-" + s);
		String projects = RES + "project/account/" + ACC + "/jira-connection/" + connection;
		// Pages are 1-based. With limit 2, page 2 holds only the third of three projects, so just
		// Web shop is returned.
		assertEquals("[Web shop]", this.<Map<String, List<Map<String, Object>>>>api(200, GET, projects + "?page=2&limit=2", null)
				.get("projects").stream().map(p -> p.get("name")).toList().toString());
		// An unknown Jira project id maps to 404 on the project endpoint.
		assertEquals("RESOURCE_NOT_FOUND_OR_UNAUTHORIZED", message(404, GET, projects + "/jira-project/999", null));
		// The issue listing for the same unknown project returns an empty page, not an error.
		assertTrue(issues(connection, 999, null).contains("total=0"));
		String project = project(s, null);
		link(200, project, connection, 10010);
		// Project 10000 is not linked to the program project, so creation is refused.
		assertEquals("JIRA_PROJECT_NOT_FOUND", createIssue(404, connection, project, "x", 10000).get("statusMessage"));
		// A connection the program project is not linked through gives INVALID_DATA.
		assertEquals("INVALID_DATA", createIssue(400, connection("other-" + s), project, "x", 10010).get("statusMessage"));
		assertEquals("JIRA_CONNECTION_NOT_FOUND", message(404, GET, projects.replace(connection, NO_ID) + "?page=1&limit=1", null));
	}

	@Test
	void connectionsAndProjectsOfAnotherAccountAreNotFound() {
		String s = unique();
		String other = otherAccount();
		String connection = connection("own-" + s);
		String project = project(s, null);
		link(200, project, connection, 10010);
		// Another account cannot reach ACC's connection.
		assertEquals("JIRA_CONNECTION_NOT_FOUND", message(404, GET, RES + "project/account/" + other + "/jira-connection/" + connection + "/jira-project/10010", null));
		// Creating through another account's path fails on the project first.
		assertEquals("PROJECT_NOT_FOUND", message(404, POST, RES + "issue/add/account/" + other + "/jira-connection/" + connection + "/project/" + project,
				Map.of("fields", Map.of("summary", "x", "issuetype", Map.of("id", "10002"), "project", Map.of("id", 10010)))));
		String foreign = (String) this.<Map<String, Object>>api(201, POST, "/jira-connector/add/account/" + other, basic("foreign-" + s, "jira-api-token")).get("id");
		// A connection made in the other account cannot be linked from ACC.
		assertEquals("JIRA_CONNECTION_NOT_FOUND", link(404, project(unique(), null), foreign, 10010).get("statusMessage"));
	}

	@Test
	void projectIsLinkedToJiraProjects() {
		String s = unique();
		String connection = connection("g3-" + s);
		String project = project(s, null);
		assertEquals(List.of(10010), link(200, project, connection, 10010).get("jiraProjectsIds"));
		assertEquals(List.of(10010), this.<Map<String, Object>>api(200, GET, "/jira-project-connection/account/" + ACC + "/project/" + project, null).get("jiraProjectsIds"));
		// The project flag is read from the Map.toString form of the body.
		assertTrue(api(200, GET, "/project/K" + s + "/account/" + ACC, null).toString().contains("hasJiraProjectConnection=true"));
	}

	@Test
	void projectLinksRefuseDuplicatesAndLockTheConnectionUntilTheLastIsRemoved() {
		String s = unique();
		String connection = connection("lock-" + s);
		String project = project(s, null);
		link(200, project, connection, 10010);
		assertEquals("JIRA_PROJECT_ALREADY_ASSIGNED", link(400, project, connection, 10010).get("statusMessage"));
		// A second PATCH appends 10020 after 10010 rather than replacing the list.
		assertEquals(List.of(10010, 10020), link(200, project, connection, 10020).get("jiraProjectsIds"));
		assertEquals("PROJECT_NOT_FOUND", link(404, NO_ID, connection, 10000).get("statusMessage"));
		assertEquals("JIRA_CONNECTION_NOT_FOUND", link(404, project, NO_ID, 10000).get("statusMessage"));
		// Changing credentials is refused while the connection is linked.
		assertEquals("CANT_UPDATE_CONNECTION_CREDENTIALS", message(401, PATCH, "/jira-connector", Map.of("id", connection, "name", "lock-" + s, "apiToken", "other")));
		// A rename alone is allowed while the connection is linked.
		assertEquals("JIRA_CONNECTION_UPDATED", message(200, PATCH, "/jira-connector", Map.of("id", connection, "name", "locked-" + s)));
		assertEquals("JIRA_CONNECTION_USED", message(401, DELETE, "/jira-connector?ids=" + connection, null));
		String remove = "/jira-project-connection/account/" + ACC + "/project/" + project + "/connection/";
		// An unknown connection in the removal path is a 400, not a 404.
		assertEquals("INVALID_JIRA_CONNECTION", message(400, DELETE, remove + NO_ID + "?ids=10010", null));
		assertEquals("JIRA_PROJECT_NOT_FOUND", message(404, DELETE, remove + connection + "?ids=10000", null));
		assertEquals(List.of(10020), this.<Map<String, Object>>api(200, DELETE, remove + connection + "?ids=10010", null).get("jiraProjectsIds"));
		// Removing the last id leaves an empty list and clears the project flag checked next.
		assertEquals(List.of(), this.<Map<String, Object>>api(200, DELETE, remove + connection + "?ids=10020", null).get("jiraProjectsIds"));
		assertTrue(api(200, GET, "/project/K" + s + "/account/" + ACC, null).toString().contains("hasJiraProjectConnection=false"));
		// Deletion succeeds only now that no project links the connection.
		assertEquals("JIRA_CONNECTION_DELETED", message(200, DELETE, "/jira-connector?ids=" + connection, null));
	}

	@Test
	void topicIsLinkedToAJiraIssue() {
		String s = unique();
		String connection = connection("h11-" + s);
		String[] projectAndTopic = projectWithTopic();
		link(200, projectAndTopic[0], connection, 10010);
		Object issueId = createIssue(200, connection, projectAndTopic[0], "Linked " + s, 10010).get("id");
		String links = "/jira-link/account/" + ACC + "/topic/" + projectAndTopic[1];
		// Unlike Azure, one request names a single Jira project and a list of issue ids.
		assertEquals("CONFIG_UPDATED", message(200, PUT, links, Map.of("linkTypeId", linkType("JIRA_LINK"), "jiraProjectId", 10010, "issuesIds", List.of(issueId))));
		// Linked issue ids are read per Jira project.
		assertEquals(List.of(issueId), this.<Map<String, Object>>api(200, GET, links + "/jiraProject/10010/all", null).get("issuesIds"));
		assertEquals(Map.of("total", 1), api(200, GET, links + "/count", null));
		Map<String, List<Map<String, Object>>> page = api(200, GET, links + "?page=1&limit=10", null);
		assertEquals(issueId, page.get("jiraLinks").get(0).get("issueId"));
		// The issue can also be fetched through a topic-scoped path.
		assertEquals("Linked " + s, this.<Map<String, Map<String, Object>>>api(200, GET, RES + "issue/" + issueId + "/account/" + ACC
				+ "/jira-connection/" + connection + "/topic/" + projectAndTopic[1], null).get("fields").get("summary"));
		// The delete endpoint uses /accountName/ where the other link endpoints use /account/.
		assertEquals("JIRA_LINK_DELETED", message(200, DELETE, links.replace("/account/", "/accountName/") + "?ids=" + page.get("jiraLinks").get(0).get("jiraLinkId"), null));
		assertEquals(Map.of("total", 0), api(200, GET, links + "/count", null));
	}

	@Test
	void topicLinksNeedTheProjectsJiraProjectAndAJiraLinkType() {
		String s = unique();
		String connection = connection("h11r-" + s);
		String[] projectAndTopic = projectWithTopic();
		String links = "/jira-link/account/" + ACC + "/topic/" + projectAndTopic[1];
		Map<String, Object> request = Map.of("linkTypeId", linkType("JIRA_LINK"), "jiraProjectId", 10010, "issuesIds", List.of(10001));
		// Refused because the topic's project links no Jira project yet.
		assertEquals("JIRA_CONNECTION_PROJECT_NOT_FOUND", message(400, PUT, links, request));
		link(200, projectAndTopic[0], connection, 10010);
		// Jira project 10000 is not among the project's links, so it is reported as not found.
		assertEquals("PROJECT_NOT_FOUND", message(404, PUT, links, Map.of("linkTypeId", linkType("JIRA_LINK"), "jiraProjectId", 10000, "issuesIds", List.of(1))));
		assertEquals("TOPIC_LINK_TYPE_IS_NOT_JIRA_TYPE", message(404, PUT, links, Map.of("linkTypeId", linkType("AZURE_DEVOPS"), "jiraProjectId", 10010, "issuesIds", List.of(1))));
		assertEquals("TOPIC_NOT_FOUND", message(404, PUT, links.replace(projectAndTopic[1], NO_ID), request));
		assertEquals("JIRA_LINK_NOT_FOUND", message(404, DELETE, links.replace("/account/", "/accountName/") + "?ids=" + NO_ID, null));
		// Saves one link so the next steps can show that unlinking removes it.
		message(200, PUT, links, request);
		message(200, DELETE, "/jira-project-connection/account/" + ACC + "/project/" + projectAndTopic[0] + "/connection/" + connection + "?ids=10010", null);
		// Removing the Jira project from the program project also removed the topic's link to it.
		assertEquals(Map.of("total", 0), api(200, GET, links + "/count", null));
	}
}
