/*
 * Drives the program's Azure DevOps endpoints over HTTP against the stub server that the base
 * class starts on port 8092. It covers creating and updating connections, browsing Azure projects
 * and work-item types, creating and reading work items, linking a program project to Azure
 * projects, and linking topics to work items. Each test takes a fresh suffix from unique() so that
 * names and project keys never clash in the shared ACC account. Each test then builds what it
 * needs with the connection, link and workItem helpers and the base class's project and
 * projectWithTopic. Failures are checked by HTTP status together with the statusMessage the
 * program returns.
 */
package com.ralvetro.qacoverage.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.ralvetro.qacoverage.TestServers;

/**
 * K3 Azure DevOps connections, K4 browse Azure and create work items, G4 link a project to Azure
 * DevOps, H12 Azure links on topics; against the Azure DevOps stand-in.
 */
class AzureDevopsIntegrationTest extends IntegrationTestBase {

	/**
	 * Server URL every connection here is created with; the port must match the one the base class
	 * starts the Azure stub on.
	 */
	static final String ORG = "http://" + TestServers.HOST + ":8092/org";
	/**
	 * Id of an Azure project the stub serves; used as the Azure project of every work item and as
	 * the usual link target.
	 */
	static final String DEMO = "6ce954b1-ce1f-45d1-b94d-e6bf2464ba2c";
	/**
	 * Id of the other Azure project the stub serves, which one test shows resolving to the name QA
	 * Project.
	 */
	static final String QA = "8e5a1a5c-8d2a-4f0e-9b7e-3f1b2c4d5e6f";
	static final String RES = "/azure-resources/";
	/**
	 * Looks up a connection's stored access token by connection name, joining through
	 * fk_azure_connection_authorization_id; it lets a test see whether a refresh replaced the
	 * token.
	 */
	static final String TOKEN_SQL = "SELECT a.access_token FROM qacoverage_integration_azure_connection c JOIN "
			+ "qacoverage_integration_azure_connection_authorization a ON a.id = c.fk_azure_connection_authorization_id WHERE c.name = ?";

	/**
	 * Needed because the expired-token case can only be set up by writing to the database
	 * directly.
	 */
	@Autowired
	JdbcTemplate jdbc;

	/**
	 * The authorization code is built from the name, so a unique name also gives an unused code;
	 * the program refuses a code that was already redeemed.
	 */
	String connection(String name) {
		return (String) this.<Map<String, Object>>api(201, POST, "/azure-devops-connector/account/" + ACC,
				Map.of("name", name, "authorizationCode", "code-" + name, "serverUrl", ORG)).get("id");
	}

	/**
	 * Returns the body so callers can read either azureProjectsIds or statusMessage; passing no
	 * Azure project ids is rejected with INVALID_DATA.
	 */
	Map<String, Object> link(int status, String project, String connection, String... azureProjects) {
		return api(status, PATCH, "/azure-devops-projects/account/" + ACC + "/project/" + project,
				Map.of("azureConnectionId", connection, "azureProjectsIds", azureProjects));
	}

	/**
	 * Always names DEMO as the Azure project, whatever the program project links, so the program's
	 * check that DEMO is linked can be exercised.
	 */
	Map<String, Object> workItem(int status, String connection, String project, String type, String title) {
		return api(status, POST, RES + "work-item/add/account/" + ACC + "/azure-connection/" + connection + "/project/" + project,
				Map.of("azureProjectId", DEMO, "workItemType", type, "title", title, "description", "Steps"));
	}

	@Test
	void connectionAuthorizedByCodeListsTheAzureProjects() {
		String s = unique();
		Map<String, Object> created = api(201, POST, "/azure-devops-connector/account/" + ACC,
				Map.of("name", "k3-" + s, "authorizationCode", "code-" + s, "serverUrl", ORG));
		// The avatar URL must start with the connection's serverUrl plus the member-avatar path,
		// so it is built from the server the connection points at.
		assertTrue(((String) created.get("instanceAvatar")).startsWith(ORG + "/_apis/GraphProfile/MemberAvatars/aad."));
		// Searching by this run's name narrows the count to exactly this connection.
		assertEquals(1, this.<Map<String, Object>>api(200, GET, "/azure-devops-connector/account/" + ACC + "?page=1&limit=10&search=k3-" + s, null).get("total"));
		assertEquals("k3-" + s, this.<Map<String, Object>>api(200, GET, "/azure-devops-connector/" + created.get("id"), null).get("name"));
		Map<String, Object> projects = api(200, GET, RES + "project/account/" + ACC + "/azure-connection/" + created.get("id") + "?page=1&limit=10", null);
		assertEquals(2, projects.get("total"));
		// The stub lists two projects, and the program returns them in the order Demo, then QA.
		assertEquals("[Demo Project, QA Project]", ((List<Map<String, Object>>) projects.get("azureProjects")).stream().map(p -> p.get("name")).toList().toString());
	}

	@Test
	void connectionsNeedACodeAnUnusedNameAndAFreshCode() {
		String s = unique();
		String add = "/azure-devops-connector/account/" + ACC;
		// A body without authorizationCode fails validation.
		assertEquals("INVALID_DATA", message(400, POST, add, Map.of("name", "x-" + s, "serverUrl", ORG)));
		String id = connection("k3r-" + s);
		// A fresh code does not help when the name is taken.
		assertEquals("AZURE_DEVOPS_CONNECTION_NAME_USED", message(400, POST, add, Map.of("name", "k3r-" + s, "authorizationCode", "c" + s, "serverUrl", ORG)));
		// A fresh name fails here because connection() already redeemed the code "code-k3r-" + s.
		// The body is a bare string, so it is read with api rather than message.
		assertEquals("AZURE_DEVOPS_CONNECTION_FAILED", api(400, POST, add, Map.of("name", "again-" + s, "authorizationCode", "code-k3r-" + s, "serverUrl", ORG)));
		// An update re-authorizes with a new code; sending the same code again on the next line
		// fails, so codes are single-use on update too.
		assertEquals("AZURE_DEVOPS_CONNECTION_UPDATED", message(200, PATCH, "/azure-devops-connector", Map.of("id", id, "authorizationCode", "new-" + s)));
		assertEquals("AZURE_DEVOPS_CONNECTION_FAILED", api(400, PATCH, "/azure-devops-connector", Map.of("id", id, "authorizationCode", "new-" + s)));
		assertEquals("AZURE_DEVOPS_CONNECTION_NOT_FOUND", message(404, GET, "/azure-devops-connector/" + NO_ID, null));
	}

	@Test
	void workItemCreatedThroughTheProgramIsFoundAgain() {
		String s = unique();
		String connection = connection("k4-" + s);
		String project = project(s, null);
		// Linking comes first because work-item creation is refused until the program project
		// links the Azure project.
		link(200, project, connection, DEMO);
		Map<String, List<Map<String, Object>>> types = api(200, GET, RES + "work-item-types/account/" + ACC + "/azure-connection/" + connection + "/azure-project/" + DEMO, null);
		// Types come back under "value" in the order Bug, Task, User Story, Epic.
		assertEquals("[Bug, Task, User Story, Epic]", types.get("value").stream().map(t -> t.get("name")).toList().toString());
		Object id = workItem(200, connection, project, "Bug", "Crash " + s).get("id");
		Map<String, List<Map<String, Map<String, Object>>>> found = api(200, GET, RES + "work-items/account/" + ACC + "/azure-connection/" + connection + "?ids=" + id, null);
		// The title sits under fields with the key System.Title.
		assertEquals("Crash " + s, found.get("value").get(0).get("fields").get("System.Title"));
	}

	@Test
	void expiredTokenIsRefreshedAndAzureErrorsAreMapped() {
		String s = unique();
		String connection = connection("k4r-" + s);
		String projects = RES + "project/account/" + ACC + "/azure-connection/" + connection;
		// Overwrites the stored token with a multi-table UPDATE, so the next Azure call has to
		// obtain a new one.
		jdbc.update("UPDATE qacoverage_integration_azure_connection c JOIN qacoverage_integration_azure_connection_authorization a "
				+ "ON a.id = c.fk_azure_connection_authorization_id SET a.access_token = 'expired' WHERE c.name = ?", "k4r-" + s);
		// The call still succeeds, so the program recovers from the stale token on its own.
		assertEquals(2, this.<Map<String, Object>>api(200, GET, projects + "?page=1&limit=10", null).get("total"));
		// The replaced token was written back to the database.
		assertNotEquals("expired", jdbc.queryForObject(TOKEN_SQL, String.class, "k4r-" + s));
		assertEquals("RESOURCE_NOT_FOUND_OR_UNAUTHORIZED", message(404, GET, projects + "/azure-project/unknown", null));
		assertEquals("QA Project", this.<Map<String, Object>>api(200, GET, projects + "/azure-project/" + QA, null).get("name"));
		// The same unknown Azure project maps to 400 INVALID_DATA here but to 404 on the projects
		// endpoint, so the error mapping differs per endpoint.
		assertEquals("INVALID_DATA", message(400, GET, RES + "work-item-types/account/" + ACC + "/azure-connection/" + connection + "/azure-project/unknown", null));
		String project = project(s, null);
		// The program project does not yet link DEMO, so work-item creation is refused.
		assertEquals("INVALID_DATA", workItem(400, connection, project, "Bug", "x").get("statusMessage"));
		link(200, project, connection, DEMO);
		// Once DEMO is linked, an item type the project does not offer comes back as 404.
		assertEquals("RESOURCE_NOT_FOUND_OR_UNAUTHORIZED", workItem(404, connection, project, "Issue", "x").get("statusMessage"));
		// Swapping the connection id in the path for NO_ID checks the unknown-connection case on
		// the same URL.
		assertEquals("AZURE_CONNECTION_NOT_FOUND", message(404, GET, projects.replace(connection, NO_ID) + "?page=1&limit=1", null));
	}

	@Test
	void projectIsLinkedToAzureProjects() {
		String s = unique();
		String connection = connection("g4-" + s);
		String project = project(s, null);
		assertEquals(List.of(DEMO), link(200, project, connection, DEMO).get("azureProjectsIds"));
		Map<String, Object> linked = api(200, GET, "/azure-devops-projects/account/" + ACC + "/project/" + project, null);
		assertEquals(List.of(DEMO), linked.get("azureProjectsIds"));
		// The project reports an Azure connection once a link exists.
		assertEquals(true, linked.get("hasAzureConnection"));
	}

	@Test
	void projectLinksRefuseDuplicatesAndLockTheConnectionUntilTheLastIsRemoved() {
		String s = unique();
		String connection = connection("g4r-" + s);
		String project = project(s, null);
		String remove = "/azure-devops-projects/account/" + ACC + "/project/" + project + "/connection/";
		// Removing a link before any exists gives its own error, distinct from
		// AZURE_PROJECT_NOT_FOUND.
		assertEquals("NO_AZURE_PROJECT_USED", message(400, DELETE, remove + connection + "?ids=" + DEMO, null));
		assertEquals("INVALID_DATA", link(400, project, connection).get("statusMessage"));
		link(200, project, connection, DEMO);
		assertEquals("AZURE_PROJECT_ALREADY_ASSIGNED", link(400, project, connection, DEMO).get("statusMessage"));
		// PATCH appends to the existing links rather than replacing them, keeping the order DEMO,
		// QA.
		assertEquals(List.of(DEMO, QA), link(200, project, connection, QA).get("azureProjectsIds"));
		assertEquals("PROJECT_NOT_FOUND", link(404, NO_ID, connection, QA).get("statusMessage"));
		// The connection cannot be deleted while a project links through it (401).
		assertEquals("AZURE_DEVOPS_CONNECTION_USED", message(401, DELETE, "/azure-devops-connector?ids=" + connection, null));
		assertEquals("INVALID_AZURE_CONNECTION", message(400, DELETE, remove + NO_ID + "?ids=" + DEMO, null));
		assertEquals("AZURE_PROJECT_NOT_FOUND", message(404, DELETE, remove + connection + "?ids=unknown", null));
		// Removal shrinks the list one id at a time; the connection stays locked until the list is
		// empty.
		assertEquals(List.of(QA), this.<Map<String, Object>>api(200, DELETE, remove + connection + "?ids=" + DEMO, null).get("azureProjectsIds"));
		assertEquals(List.of(), this.<Map<String, Object>>api(200, DELETE, remove + connection + "?ids=" + QA, null).get("azureProjectsIds"));
		// The body is matched through its Map.toString form.
		assertTrue(api(200, GET, "/project/K" + s + "/account/" + ACC, null).toString().contains("hasAzureProjectConnection=false"));
		// With no links left, deletion is allowed.
		assertEquals("AZURE_DEVOPS_CONNECTION_DELETED", message(200, DELETE, "/azure-devops-connector?ids=" + connection, null));
	}

	@Test
	void topicIsLinkedToAWorkItem() {
		String s = unique();
		String connection = connection("h12-" + s);
		String[] projectAndTopic = projectWithTopic();
		link(200, projectAndTopic[0], connection, DEMO);
		Object workItem = workItem(200, connection, projectAndTopic[0], "Task", "Linked " + s).get("id");
		String links = "/azure-link/account/" + ACC + "/topic/" + projectAndTopic[1];
		// The PUT body is a list with one entry per work item, each naming an AZURE_DEVOPS link
		// type.
		assertEquals("CONFIG_UPDATED", message(200, PUT, links, List.of(Map.of("linkTypeId", linkType("AZURE_DEVOPS"), "workItemId", workItem))));
		assertEquals(List.of(workItem), this.<Map<String, Object>>api(200, GET, links + "/all", null).get("workItemsIds"));
		assertEquals(Map.of("total", 1), api(200, GET, links + "/count", null));
		Map<String, List<Map<String, Object>>> page = api(200, GET, links + "?page=1&limit=10", null);
		assertEquals(workItem, page.get("azureLinks").get(0).get("workItemId"));
		// Deletion uses the link's own azureLinkId taken from the page, not the work-item id.
		assertEquals("AZURE_LINK_DELETED", message(200, DELETE, links + "?ids=" + page.get("azureLinks").get(0).get("azureLinkId"), null));
		assertEquals(Map.of("total", 0), api(200, GET, links + "/count", null));
	}

	@Test
	void topicLinksNeedAnAzureProjectAndAnAzureLinkTypeForEveryItem() {
		String s = unique();
		String connection = connection("h12r-" + s);
		String[] projectAndTopic = projectWithTopic();
		String links = "/azure-link/account/" + ACC + "/topic/" + projectAndTopic[1];
		Map<String, Object> item = Map.of("linkTypeId", linkType("AZURE_DEVOPS"), "workItemId", 1);
		// Refused because the topic's project does not yet link any Azure project.
		assertEquals("AZURE_CONNECTION_PROJECT_NOT_FOUND", message(400, PUT, links, List.of(item)));
		link(200, projectAndTopic[0], connection, DEMO);
		// One JIRA_LINK entry makes the whole two-item list fail.
		assertEquals("TOPIC_LINK_TYPE_IS_NOT_AZURE_TYPE", message(404, PUT, links, List.of(item, Map.of("linkTypeId", linkType("JIRA_LINK"), "workItemId", 2))));
		// The count stays zero, so the valid first item was not saved either.
		assertEquals(Map.of("total", 0), api(200, GET, links + "/count", null));
		// Replacing ACC in the path with an unknown account name.
		assertEquals("TOPIC_ACCOUNT_NOT_FOUND", message(404, PUT, links.replace(ACC, "no-account-" + s), List.of(item)));
		assertEquals("TOPIC_NOT_FOUND", message(404, PUT, links.replace(projectAndTopic[1], NO_ID), List.of(item)));
		assertEquals("AZURE_LINK_NOT_FOUND", message(404, DELETE, links + "?ids=" + NO_ID, null));
	}

	@Test
	void connectionsAndProjectsOfAnotherAccountAreNotFound() {
		String s = unique();
		String connection = connection("k4o-" + s);
		String other = otherAccount();
		// Each browsing endpoint hides a connection of ACC when it is reached through another
		// account.
		for (String path : List.of("work-item-types/account/" + other + "/azure-connection/" + connection + "/azure-project/" + DEMO,
				"work-items/account/" + other + "/azure-connection/" + connection + "?ids=1",
				"project/account/" + other + "/azure-connection/" + connection + "?page=1&limit=10",
				"project/account/" + other + "/azure-connection/" + connection + "/azure-project/" + QA)) {
			assertEquals("AZURE_CONNECTION_NOT_FOUND", message(404, GET, RES + path, null));
		}
		String project = project(s, null);
		link(200, project, connection, DEMO);
		// Creating through another account's path fails on the project before the connection is
		// considered.
		assertEquals("PROJECT_NOT_FOUND", message(404, POST, RES + "work-item/add/account/" + other + "/azure-connection/" + connection
				+ "/project/" + project, Map.of("azureProjectId", DEMO, "workItemType", "Bug", "title", "x")));
		String foreign = (String) this.<Map<String, Object>>api(201, POST, "/azure-devops-connector/account/" + other,
				Map.of("name", "g4o-" + s, "authorizationCode", "code-g4o-" + s, "serverUrl", ORG)).get("id");
		// A fresh ACC project cannot link to a connection that belongs to the other account.
		assertEquals("AZURE_CONNECTION_NOT_FOUND", link(404, project(s + "F", null), foreign, DEMO).get("statusMessage"));
	}
}
