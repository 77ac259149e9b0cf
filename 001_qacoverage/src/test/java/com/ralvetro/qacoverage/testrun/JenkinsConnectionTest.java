/*
 * Drives an account's Jenkins connections through the REST API. The tests create a connection per
 * automation framework, read it back with its token, list the server's jobs, check credentials,
 * edit it and delete it. Both tests start from fixture(), whose fx.results maps result status
 * titles to ids, and jenkinsConnection builds a connection for one framework. The JENKINS address
 * with user "jenkins" and token "jenkins-api-token" are the credentials the calls accept; the
 * token "wrong" is refused.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * K5: Jenkins connections of an account.
 */
class JenkinsConnectionTest extends TestRunTestBase {

	@Test
	void connectsToJenkinsAndListsItsJobs() throws Exception {
		fixture();
		Map<String, Object> created = jenkinsConnection("ROBOT");
		String id = (String) created.get("id");
		// A Robot connection maps the PASS and FAIL result statuses by id and echoes their titles
		// next to them.
		assertEquals(Map.of("passStatusId", fx.results.get("PASS"), "passStatusTitle", "PASS", "failStatusId", fx.results.get("FAIL"), "failStatusTitle", "FAIL"),
				created.get("jenkinsConnectionRobotConfigurationData"));
		// Reading a single connection answers the api token exactly as it was sent.
		assertEquals("jenkins-api-token", get(api(GET, "/api/integration/jenkins/connection/" + id, null, 200), "apiToken"));
		// Jobs compare as a set, so their order does not count; jobs inside folders are named by
		// their slash-separated path.
		assertEquals(Set.of("smoke", "nightly", "stopped", "team/api/regression", "team/ui-tests"),
				Set.copyOf((List<?>) get(api(GET, "/api/integration/jenkins/connection/" + id + "/jobs", null, 200), "jobsName")));
		// Searching page 1 by the connection's name finds exactly one connection.
		Map<String, Object> page = api(GET, "/api/integration/jenkins/connection/account/" + ACCOUNT + "?page=1&limit=5&search=" + created.get("name"), null, 200);
		assertEquals(1, (Integer) page.get("total"));
		// Checking valid credentials answers 200 with JENKINS_CONNECTION_SUCCESS.
		assertEquals("JENKINS_CONNECTION_SUCCESS", message(api(POST, "/api/integration/jenkins/connection/check",
				Map.of("serverUrl", JENKINS, "username", "jenkins", "apiToken", "jenkins-api-token"), 200)));
	}

	@Test
	void checksCredentialsFrameworkChangesAndUse() throws Exception {
		fixture();
		// The same check with a wrong token answers 400, while creating a connection with that
		// token answers 401 WRONG_JENKINS_CREDENTIALS.
		assertEquals("JENKINS_CONNECTION_FAILURE", message(api(POST, "/api/integration/jenkins/connection/check",
				Map.of("serverUrl", JENKINS, "username", "jenkins", "apiToken", "wrong"), 400)));
		Map<String, Object> connection = jenkinsConnection("ROBOT");
		String id = (String) connection.get("id");
		// A HashMap, so the name and the token can be swapped between attempts.
		Map<String, Object> copy = new HashMap<>(Map.of("name", connection.get("name") + "b", "serverUrl", JENKINS, "username", "jenkins",
				"apiToken", "wrong", "displayedUsername", "CI", "jobType", "PIPELINE"));
		assertEquals("WRONG_JENKINS_CREDENTIALS", message(api(POST, "/api/integration/jenkins/connection/account/" + ACCOUNT, copy, 401)));
		// The token is still wrong, yet the answer is USED_NAME, so the name clash is reported
		// before the credentials.
		copy.put("name", connection.get("name"));
		assertEquals("USED_NAME", message(api(POST, "/api/integration/jenkins/connection/account/" + ACCOUNT, copy, 400)));
		// A pipeline connection is made without an avatar.
		copy.putAll(Map.of("name", connection.get("name") + "c", "apiToken", "jenkins-api-token"));
		assertEquals("PIPELINE", get(api(POST, "/api/integration/jenkins/connection/account/" + ACCOUNT, copy, 201), "jobType"));
		// Patching the job type of an existing connection is refused with 401.
		assertEquals("JOB_TYPE_CONNOT_BE_CHANGED", message(api(PATCH, "/api/integration/jenkins/connection/" + id, Map.of("jobType", "PIPELINE"), 401)));
		// An edit that sends no result mapping keeps the stored one.
		assertEquals("JENKINS_CONNECTION_UPDATED", message(api(PATCH, "/api/integration/jenkins/connection/" + id, Map.of("description", "Smoke"), 200)));
		// Sending the framework the connection already has is accepted.
		assertEquals("JENKINS_CONNECTION_UPDATED", message(api(PATCH, "/api/integration/jenkins/connection/" + id, Map.of("automationFramework", "ROBOT"), 200)));

		// Changing the framework replaces the result mapping.
		api(PATCH, "/api/integration/jenkins/connection/" + id, Map.of("automationFramework", "CYPRESS", "jenkinsConnectionCypressConfigurationData",
				Map.of("passStatusId", fx.results.get("PASS"), "failStatusId", fx.results.get("FAIL"), "pendingStatusId", fx.results.get("BLOCKED"),
						"skippedStatusId", fx.results.get("NOT RUN"))), 200);
		// After the switch, the Robot mapping is gone and the Cypress mapping carries titles
		// resolved from its ids, for example BLOCKED for pendingStatusId.
		Map<String, Object> changed = api(GET, "/api/integration/jenkins/connection/" + id, null, 200);
		assertEquals("CYPRESS", changed.get("automationFramework"));
		assertNull(changed.get("jenkinsConnectionRobotConfigurationData"));
		assertEquals("BLOCKED", get(changed.get("jenkinsConnectionCypressConfigurationData"), "pendingStatusTitle"));

		// A connection mapped to a test run cannot be deleted; an unmapped one can.
		String run = newTestRun(fx.tc1).get("id");
		// Attaching the connection and the job "smoke" to a test run puts the connection in use.
		api(PUT, "/api/test-run/jenkins/" + run, Map.of("jenkinsConnectionId", id, "jenkinsJobName", "smoke"), 200);
		assertEquals("JENKINS_CONNECTION_USED", message(api(DELETE, "/api/integration/jenkins/connection?ids=" + id, null, 401)));
		// A Katalon connection attached to nothing deletes with 200, after which reading it
		// answers 404.
		String unused = (String) jenkinsConnection("KATALON").get("id");
		api(DELETE, "/api/integration/jenkins/connection?ids=" + unused, null, 200);
		api(GET, "/api/integration/jenkins/connection/" + unused, null, 404);
	}
}
