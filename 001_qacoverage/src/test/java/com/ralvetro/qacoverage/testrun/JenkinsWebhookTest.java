/*
 * Each test drives the Jenkins results webhook from end to end. It maps a run to a job of a
 * connection, starts a build, POSTs a framework report to the webhook, and then reads back the
 * run's last build and its test cases. build() and webhook() read the shared fixture fx, so
 * fixture() must run first, and webhook() always names both fixture test cases. Outcomes are
 * checked through the last-build endpoint, which lastBuild() reduces to "status errors", and
 * through each run case's overallStatusId.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * I5: the Jenkins results webhook with Robot Framework, Katalon and Cypress reports.
 */
class JenkinsWebhookTest extends TestRunTestBase {

	@Test
	void mapsRobotKatalonAndCypressResultsOntoTheRun() throws Exception {
		fixture();
		// The tag statistics carry per-key counts: tc1 has pass 1 and fail 0, and tc2 has pass 0
		// and fail 1. Through the ROBOT configuration these become PASS and FAIL.
		String robot = "<robot><statistics><total><stat pass=\"1\" fail=\"1\">All Tests</stat></total><tag><stat pass=\"1\" fail=\"0\">" + fx.tc1Key
				+ "</stat><stat pass=\"0\" fail=\"1\">" + fx.tc2Key + "</stat></tag><suite/></statistics></robot>";
		// Katalon test case names take the form "Test Cases/<key>_<suffix>". tc2 ends in ERROR,
		// which the connection's errorStatusId maps to BLOCKED.
		String katalon = "<testsuites><testsuite name=\"Login\"><testcase name=\"Test Cases/" + fx.tc1Key + "_login\" status=\"PASSED\"/>"
				+ "<testcase name=\"Test Cases/" + fx.tc2Key + "_logout\" status=\"ERROR\"><error message=\"boom\"/></testcase></testsuite></testsuites>";
		// The Cypress test titles start with the key. tc2 is pending, which pendingStatusId maps
		// to BLOCKED.
		String cypress = "{\"results\":[{\"suites\":[{\"title\":\"login\",\"tests\":[{\"title\":\"" + fx.tc1Key + "_opens\",\"state\":\"passed\",\"pass\":true},"
				+ "{\"title\":\"" + fx.tc2Key + "_closes\",\"state\":\"pending\",\"pending\":true}]}]}]}";
		// Each row holds the framework, its report and the expected result of the second case. The
		// first case always expects PASS.
		for (String[] c : new String[][] { { "ROBOT", robot, "FAIL" }, { "KATALON", katalon, "BLOCKED" }, { "CYPRESS", cypress, "BLOCKED" } }) {
			Map<String, Object> connection = jenkinsConnection(c[0]);
			String run = build(connection, "smoke");
			assertEquals("JENKINS_BUILD_DATA_SAVED", message(webhook(webhookToken(connection), "jenkins-api-token", run, c[1]).getBody()));
			Map<String, Object> build = api(GET, "/api/test-run/jenkins/build/" + run + "/last", null, 200);
			// A well-formed report leaves the build as SUCCESS with NO_ERRORS. The third argument
			// names the framework in the failure message.
			assertEquals(List.of("SUCCESS", "NO_ERRORS"), List.of(build.get("jenkinsJobStatus"), build.get("jenkinsBuildReportParseErrors")), c[0]);
			List<Map<String, Object>> cases = runCases(run);
			assertEquals(List.of(fx.results.get("PASS"), fx.results.get(c[2])), TestRunTest.field(cases, "overallStatusId"), c[0]);
			// executedBy echoes the connection's displayedUsername, which jenkinsConnection sets
			// to "<framework> CI".
			assertEquals(List.of(c[0] + " CI", c[0] + " CI"), TestRunTest.field(cases, "executedBy"));
		}
	}

	@Test
	void recordsWhatWentWrongOnTheLastBuild() throws Exception {
		fixture();
		Map<String, Object> connection = jenkinsConnection("ROBOT");
		String token = webhookToken(connection);
		// A GET with the key returns only the connection name. Here the upper-case key is
		// accepted, while "wrong" gets 401.
		HttpHeaders key = new HttpHeaders();
		key.set("X-API-Key", "JENKINS-API-TOKEN");
		assertEquals(Map.of("jenkinsConnectionName", connection.get("name")),
				rest.exchange("/api/test-run/jenkins/webhook/" + token, GET, new HttpEntity<>(key), Map.class).getBody());
		key.set("X-API-Key", "wrong");
		assertEquals(401, rest.exchange("/api/test-run/jenkins/webhook/" + token, GET, new HttpEntity<>(key), Map.class).getStatusCodeValue());

		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		api(PUT, "/api/test-run/jenkins/" + run, Map.of("jenkinsConnectionId", connection.get("id"), "jenkinsJobName", "smoke"), 200);
		// The run is mapped to a job, but no build has been started yet, so the webhook refuses
		// the data.
		assertEquals("TEST_RUN_JENKINS_CONNECTION_BUILD_NOT_LAUNCHED", message(webhook(token, "jenkins-api-token", run, "<robot/>").getBody()));
		api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "ALL"), 201);
		// No connection has the token "123". The build is marked FAILURE with the error text
		// followed by ";".
		webhook("123", "jenkins-api-token", run, "<robot/>");
		assertEquals("FAILURE JENKINS_CONNECTION_FROM_PLUGIN_NOT_FOUND;", lastBuild(run));
		// This token is valid but belongs to a different connection than the run's, so a second
		// error is appended after the first one.
		webhook(webhookToken(jenkinsConnection("ROBOT")), "jenkins-api-token", run, "<robot/>");
		assertEquals("FAILURE JENKINS_CONNECTION_FROM_PLUGIN_NOT_FOUND;WRONG_TEST_RUN_JENKINS_CONNECTION_FROM_PLUGIN;", lastBuild(run));
		// A malformed report is recorded, and a later call still answers.
		webhook(token, "jenkins-api-token", run, "<robot><statistics>");
		// A truncated XML report replaces the accumulated errors and leaves the status as SUCCESS.
		assertEquals("SUCCESS INVALID_REPORT_OUTPUT_XML_FILE", lastBuild(run));
		// A bad API key still gets 201. The rejection shows only on the build, as FAILURE with
		// BAD_WEBHOOK_API_KEY appended to the previous text.
		assertEquals(201, webhook(token, "wrong", run, "<robot/>").getStatusCodeValue());
		assertEquals("FAILURE INVALID_REPORT_OUTPUT_XML_FILEBAD_WEBHOOK_API_KEY;", lastBuild(run));
		// The report covers only tc1, so tc2 gets NO_RESULT_FOUND_FOR_ID_<key> and keeps NOT RUN.
		webhook(token, "jenkins-api-token", run, "<robot><statistics><tag><stat pass=\"1\">" + fx.tc1Key + "</stat></tag></statistics></robot>");
		assertEquals("SUCCESS NO_RESULT_FOUND_FOR_ID_" + fx.tc2Key + ";", lastBuild(run));
		assertEquals(List.of(fx.results.get("PASS"), fx.results.get("NOT RUN")), TestRunTest.field(runCases(run), "overallStatusId"));

		// The build's own result: a failed build still maps the report, an aborted one does not.
		String report = "<robot><statistics><tag><stat pass=\"0\">" + fx.tc1Key + "</stat></tag></statistics></robot>";
		// The job name decides the build result asserted below. The report gives tc1 pass="0",
		// which becomes FAIL on a failed build but is not applied on an aborted one.
		for (String[] job : new String[][] { { "nightly", "FAILURE", "FAIL" }, { "stopped", "ABORTED", "NOT RUN" } }) {
			run = build(connection, job[0]);
			webhook(token, "jenkins-api-token", run, report);
			// Only the first word, the build status, is compared.
			assertEquals(job[1], lastBuild(run).split(" ")[0]);
			assertEquals(fx.results.get(job[2]), runCases(run).get(0).get("overallStatusId"));
		}
	}

	/** A new run with both test cases, mapped to the given job, with a started build. */
	private String build(Map<String, Object> connection, String job) {
		// Both fixture cases are added so that the webhook's testCaseIds always refer to cases in
		// this run.
		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		api(PUT, "/api/test-run/jenkins/" + run, Map.of("jenkinsConnectionId", connection.get("id"), "jenkinsJobName", job), 200);
		// The POST starts the build. Without it the webhook answers
		// TEST_RUN_JENKINS_CONNECTION_BUILD_NOT_LAUNCHED.
		api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "ALL"), 201);
		return run;
	}

	/**
	 * The URL token selects the connection, and the X-API-Key header is compared with the
	 * connection's API token.
	 */
	private ResponseEntity<Map> webhook(String token, String apiKey, String run, String report) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-API-Key", apiKey);
		// The keys are joined with a comma, for example "TR12345-1,TR12345-2". The report goes in
		// "file" as plain text.
		Map<String, String> payload = Map.of("testRunId", run, "testCaseIds", fx.tc1Key + "," + fx.tc2Key, "file", report);
		return rest.exchange("/api/test-run/jenkins/webhook/" + token, HttpMethod.POST, new HttpEntity<>(payload, headers), Map.class);
	}

	/** Status and parse errors of the run's last build. */
	private String lastBuild(String run) {
		Map<String, Object> build = api(GET, "/api/test-run/jenkins/build/" + run + "/last", null, 200);
		// Joins the two fields with a space, for example "SUCCESS NO_ERRORS" or "FAILURE
		// BAD_WEBHOOK_API_KEY;".
		return build.get("jenkinsJobStatus") + " " + build.get("jenkinsBuildReportParseErrors");
	}
}
