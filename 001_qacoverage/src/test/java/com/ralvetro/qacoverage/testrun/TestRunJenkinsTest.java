/*
 * Tests how a test run is mapped to a Jenkins job on a connection and how that mapping starts
 * builds. One test follows the successful path from PUT mapping to POST build to the build
 * endpoints. The other walks the order of preconditions: the mapping must exist before a build,
 * the job name must be known to the server, the selection must be valid and belong to the run, and
 * a running build locks both further builds and the mapping. Both tests rely on fixture() for fx
 * and start each case from a new run.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * I4: Jenkins builds for a test run.
 */
class TestRunJenkinsTest extends TestRunTestBase {

	@Test
	void mapsARunToAJobAndStartsABuild() throws Exception {
		fixture();
		Map<String, Object> connection = jenkinsConnection("ROBOT");
		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		// A job path with slashes names nested folders on the Jenkins server.
		api(PUT, "/api/test-run/jenkins/" + run, Map.of("jenkinsConnectionId", connection.get("id"), "jenkinsJobName", "team/api/regression"), 200);
		assertEquals("team/api/regression", get(api(GET, "/api/test-run/jenkins/" + run, null, 200), "jenkinsJobName"));
		assertEquals("TEST_RUN_JENKINS_BUILD_STARTED", message(api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "ALL"), 201)));
		Map<String, Object> build = api(GET, "/api/test-run/jenkins/build/" + run + "/last", null, 200);
		assertEquals("BUILDING", build.get("jenkinsJobStatus"));
		// Each slash-separated segment becomes a "/job/" segment: "team/api/regression" gives
		// "/job/team/job/api/job/regression/<number>/".
		assertEquals(true, ((String) build.get("jenkinsBuildUrl")).matches(JENKINS + "/job/team/job/api/job/regression/\\d+/"), (String) build.get("jenkinsBuildUrl"));
		// The "all" view is paged. One started build gives a total of 1.
		assertEquals(1, (Integer) get(api(GET, "/api/test-run/jenkins/build/" + run + "/all?page=1&limit=5", null, 200), "total"));
		// The mail pre-check now reports hasJenkinsBuild as true, where a fresh run reports false.
		assertEquals(Map.of("hasLinkedTickets", false, "hasLinkedJiraIssues", false, "hasLinkedAzureWorkItems", false, "hasJenkinsBuild", true),
				api(GET, "/api/test-run/mail/check?ids=" + run, null, 200));
	}

	@Test
	void checksTheMappingAndTheBuildRequest() throws Exception {
		fixture();
		String connection = (String) jenkinsConnection("ROBOT").get("id");
		String run = newTestRun(fx.tc1).get("id");
		// A build can be requested only after the run is mapped, so this returns 400.
		assertEquals("TEST_RUN_JENKINS_CONNECTION_NOT_DEFINED", message(api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "ALL"), 400)));
		// "missing" is not a job on the server, so the mapping is rejected and the run stays
		// unmapped.
		assertEquals("WRONG_JENKINS_CONNECTION_JOB_NAME", message(api(PUT, "/api/test-run/jenkins/" + run,
				Map.of("jenkinsConnectionId", connection, "jenkinsJobName", "missing"), 400)));
		api(PUT, "/api/test-run/jenkins/" + run, Map.of("jenkinsConnectionId", connection, "jenkinsJobName", "smoke"), 200);
		// tcSelectionType is matched exactly: "ALL" works and "all" gives INVALID_DATA.
		assertEquals("INVALID_DATA", message(api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "all"), 400)));
		// This run case belongs to a run holding only tc2, so listing it under CUSTOM for this run
		// is a mismatch.
		String otherCase = (String) runCases(newTestRun(fx.tc2).get("id")).get(0).get("id");
		assertEquals("TEST_RUN_MISMATCH", message(api(POST, "/api/test-run/jenkins/" + run,
				Map.of("tcSelectionType", "CUSTOM", "tcIds", List.of(otherCase)), 400)));
		// A CUSTOM selection of the run's own case starts the build, and the checks after it
		// depend on that build still running.
		api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "CUSTOM", "tcIds", List.of(runCases(run).get(0).get("id"))), 201);
		// While its build runs, a run takes no second build, and once built its mapping is fixed.
		assertEquals("JENKINS_BUILD_ALREADY_STARTED", message(api(POST, "/api/test-run/jenkins/" + run, Map.of("tcSelectionType", "ALL"), 401)));
		assertEquals("TEST_RUN_JENKINS_CONNECTION_CANNOT_BE_EDITED", message(api(PUT, "/api/test-run/jenkins/" + run,
				Map.of("jenkinsConnectionId", connection, "jenkinsJobName", "nightly"), 401)));
		// Only the views used elsewhere, "last" and "all", are accepted. "first" gives
		// INVALID_VIEW.
		assertEquals("INVALID_VIEW", message(api(GET, "/api/test-run/jenkins/build/" + run + "/first", null, 400)));
	}
}
