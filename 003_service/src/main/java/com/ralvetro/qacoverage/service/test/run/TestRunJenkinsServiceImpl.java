/*
 * Drives Jenkins jobs for a test run and turns the finished job's test report into test case
 * results. launchJenkinsBuild starts a parameterised job and stores a build row holding the queue
 * item id and build number from the response. checkJenkinsBuildStatus uses that queue item id to
 * mark the row BUILDING with its URL. processJenkinsPostBuild uses the stored build number to read
 * the final Jenkins result, then hands the Robot XML, Katalon XML or Cypress JSON report to a
 * framework-specific parser. Each parser returns a map with "testCaseResults" and
 * "reportParseErrors", which is used to update every matched test run test case and the build's
 * counters. Every Jenkins call opens its own JenkinsServer with the API token decrypted in
 * integration mode.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.offbytwo.jenkins.JenkinsServer;
import com.offbytwo.jenkins.model.Build;
import com.ralvetro.qacoverage.persistence.enums.TestRunJenkinsBuildStatuses;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsBuild;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunJenkinsBuildRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunJenkinsConnectionRepository;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsBuildResponse;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsRestClient;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Spring service bean with no mutable state of its own; all state lives in the repositories and in
 * the entities passed in, so concurrent calls share only the database.
 */
@Service
public class TestRunJenkinsServiceImpl implements TestRunJenkinsService {

	@Autowired
	private TestRunJenkinsBuildRepository testRunJenkinsBuildRepository;

	@Autowired
	private TestRunJenkinsConnectionRepository testRunJenkinsConnectionRepository;

	@Autowired
	private JenkinsRestClient jenkinsRestClient;

	/**
	 * Turns the stored, encrypted Jenkins API token back into the plain token the Jenkins client
	 * needs; every method that talks to Jenkins calls it with INTEGRATION_MODE.
	 */
	@Autowired
	private SystemPasswordService systemPasswordService;

	/**
	 * Used both to find the test run test case for a report key and to persist each patched test
	 * case.
	 */
	@Autowired
	private TestRunTestCaseService testRunTestCaseService;

	/**
	 * Persists the connection as given and returns what the repository returns, which is the
	 * instance to keep using afterwards.
	 */
	@Override
	public TestRunJenkinsConnection saveTestRunJenkinsConnection(TestRunJenkinsConnection testRunJenkinsConnection) {
		return testRunJenkinsConnectionRepository.save(testRunJenkinsConnection);
	}

	/**
	 * Throws JENKINS_CONNECTION_FAILED when the server does not report running, and
	 * JENKINS_BUILD_ERROR when the client returns no response; in both cases no build row is
	 * written.
	 */
	@Override
	public void launchJenkinsBuild(Topic testRun, List<String> testCaseKeys) throws Exception {
		TestRunJenkinsConnection testRunJenkinsConnection = testRun.getTestRunJenkinsConnection();

		JenkinsConnection jenkinsConnection = testRunJenkinsConnection.getJenkinsConnection();

		// A fresh server handle is created for each call from the connection's URL, username and
		// decrypted token; nothing is cached between calls.
		JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
				jenkinsConnection.getUsername(),
				systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

		// execute the build && store into DB the jenkins build response data
		if (jenkinsServer.isRunning()) {
			// The test run id, as a string, and the list of test case keys go to Jenkins as job
			// parameters, so the report that comes back can later be matched to these same keys.
			JenkinsBuildResponse jenkinsBuildResponse = jenkinsRestClient.buildUsingParameters(jenkinsServer,
					testRunJenkinsConnection.getJenkinsJobName(), testRun.getId().toString(), testCaseKeys);

			if (jenkinsBuildResponse != null) {
				// New row: URL, status and queue item id from the response, build number or 0 when
				// the response carries none, two timestamps both set to now, six zeroed counters,
				// an empty parse error text and the owning test run connection.
				testRunJenkinsBuildRepository.save(new TestRunJenkinsBuild(jenkinsBuildResponse.getBuildUrl(),
						jenkinsBuildResponse.getBuildStatus(),
						jenkinsBuildResponse.getBuildNumber() != null ? jenkinsBuildResponse.getBuildNumber().intValue()
								: 0,
						jenkinsBuildResponse.getBuildQueueItemId(), new Timestamp(new Date().getTime()),
						new Timestamp(new Date().getTime()), 0, 0, 0, 0, 0, 0, "", testRunJenkinsConnection));
			} else {
				throw new JenkinsException("JENKINS_BUILD_ERROR");
			}

			jenkinsServer.close();
		} else {
			throw new JenkinsException("JENKINS_CONNECTION_FAILED");
		}

	}

	/**
	 * Refreshes a queued build through its queue item id and returns the same instance after
	 * saving it. Only a BUILDING answer is accepted; any other status throws JENKINS_BUILD_ERROR
	 * without saving, and a server that is not running throws JENKINS_CONNECTION_FAILED.
	 */
	@Override
	public TestRunJenkinsBuild checkJenkinsBuildStatus(TestRunJenkinsBuild testRunJenkinsBuild) throws Exception {
		TestRunJenkinsConnection testRunJenkinsConnection = testRunJenkinsBuild.getTestRunJenkinsConnection();

		JenkinsConnection jenkinsConnection = testRunJenkinsConnection.getJenkinsConnection();

		JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
				jenkinsConnection.getUsername(),
				systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

		// check the build status && store into DB the jenkins build response data
		if (jenkinsServer.isRunning()) {
			JenkinsBuildResponse jenkinsBuildResponse = jenkinsRestClient.checkJenkinsBuildStatus(jenkinsServer,
					testRunJenkinsConnection.getJenkinsJobName(), testRunJenkinsBuild.getQueueItemId());
			// The handle is closed before the response is inspected, so it is released on both the
			// success path and the JENKINS_BUILD_ERROR path.
			jenkinsServer.close();

			// The comparison ignores case, so "building" is accepted too, and the stored status is
			// always the enum's own spelling.
			if (jenkinsBuildResponse.getBuildStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.BUILDING.name())) {
				testRunJenkinsBuild.setStatus(TestRunJenkinsBuildStatuses.BUILDING.name());
				testRunJenkinsBuild.setUrl(jenkinsBuildResponse.getBuildUrl());
				testRunJenkinsBuildRepository.save(testRunJenkinsBuild);
				return testRunJenkinsBuild;
			} else {
				throw new JenkinsException("JENKINS_BUILD_ERROR");
			}
		} else {
			throw new JenkinsException("JENKINS_CONNECTION_FAILED");
		}

	}

	/**
	 * Does nothing when the build is null, and also when the framework matches none of the three
	 * cases, since the switch has no default. Each case fetches the build by its stored number,
	 * copies the Jenkins result name into the status and stamps the end time, parses the report
	 * unless the result is ABORTED or CANCELLED, and then saves the build. Report problems are
	 * caught inside the parse helpers and stored as parse errors, so any exception that escapes to
	 * here is rethrown as JENKINS_CONNECTION_FAILED.
	 */
	@Override
	public void processJenkinsPostBuild(JenkinsConnection jenkinsConnection, Topic testRun,
			TestRunJenkinsBuild testRunJenkinsBuild, String outputReport, String sentTestCaseIds)
			throws JenkinsException {

		if (testRunJenkinsBuild != null) {

			switch (jenkinsConnection.getAutomationFramework()) {
			case ROBOT:
				try {
					JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
							jenkinsConnection.getUsername(),
							systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

					// The job name comes from the test run's own connection, while the build
					// number is the one stored on the build row at launch.
					Build build = jenkinsServer.getJob(testRun.getTestRunJenkinsConnection().getJenkinsJobName())
							.getBuildByNumber(testRunJenkinsBuild.getNumber());

					// update the test run build submission status && ended time
					testRunJenkinsBuild.setStatus(build.details().getResult().name());
					// The end time is the moment this method runs, not a time read from Jenkins.
					testRunJenkinsBuild.setEndedAt(new Timestamp(new Date().getTime()));

					// if the build has been aborted or canceled -> do nothing
					if (testRunJenkinsBuild.getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.ABORTED.name())
							|| testRunJenkinsBuild.getStatus()
									.equalsIgnoreCase(TestRunJenkinsBuildStatuses.CANCELLED.name())) {
						// do nothing
					} else {
						// parse the output of robot framework
						parseRobotOutputAndPatchTestCaseStatuses(outputReport, testRun, jenkinsConnection,
								testRunJenkinsBuild, sentTestCaseIds);
					}

					// save the build and close the jenkins server
					testRunJenkinsBuildRepository.save(testRunJenkinsBuild);

					// The save happens before the handle is closed, so the updated status and
					// counters are written even for aborted or cancelled builds that skipped
					// parsing.
					jenkinsServer.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw new JenkinsException("JENKINS_CONNECTION_FAILED");
				}

				break;

			// Same steps as the Robot case; only the configuration read later and the report
			// parser differ.
			case KATALON:
				try {
					JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
							jenkinsConnection.getUsername(),
							systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

					Build build = jenkinsServer.getJob(testRun.getTestRunJenkinsConnection().getJenkinsJobName())
							.getBuildByNumber(testRunJenkinsBuild.getNumber());

					// update the test run build submission status && ended time
					testRunJenkinsBuild.setStatus(build.details().getResult().name());
					testRunJenkinsBuild.setEndedAt(new Timestamp(new Date().getTime()));

					// if the build has been aborted or canceled -> do nothing
					if (testRunJenkinsBuild.getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.ABORTED.name())
							|| testRunJenkinsBuild.getStatus()
									.equalsIgnoreCase(TestRunJenkinsBuildStatuses.CANCELLED.name())) {
						// do nothing
					} else {
						// parse the output of katalon framework
						parseKatalonOutputAndPatchTestCaseStatuses(outputReport, testRun, jenkinsConnection,
								testRunJenkinsBuild, sentTestCaseIds);
					}

					// save the build and close the jenkins server
					testRunJenkinsBuildRepository.save(testRunJenkinsBuild);

					jenkinsServer.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw new JenkinsException("JENKINS_CONNECTION_FAILED");
				}

				break;

			// Same steps as the Robot case, with the JSON-based Cypress parser.
			case CYPRESS:
				try {
					JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(),
							jenkinsConnection.getUsername(),
							systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));

					Build build = jenkinsServer.getJob(testRun.getTestRunJenkinsConnection().getJenkinsJobName())
							.getBuildByNumber(testRunJenkinsBuild.getNumber());

					// update the test run build submission status && ended time
					testRunJenkinsBuild.setStatus(build.details().getResult().name());
					testRunJenkinsBuild.setEndedAt(new Timestamp(new Date().getTime()));

					// if the build has been aborted or canceled -> do nothing
					if (testRunJenkinsBuild.getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.ABORTED.name())
							|| testRunJenkinsBuild.getStatus()
									.equalsIgnoreCase(TestRunJenkinsBuildStatuses.CANCELLED.name())) {
						// do nothing
					} else {
						// parse the output of cypress framework
						System.out.println("Go to parser");
						parseCypressOutputAndPatchTestCaseStatuses(outputReport, testRun, jenkinsConnection,
								testRunJenkinsBuild, sentTestCaseIds);
					}

					// save the build and close the jenkins server
					testRunJenkinsBuildRepository.save(testRunJenkinsBuild);

					jenkinsServer.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("EXCEPTION");
					System.out.println(e.getMessage());
					throw new JenkinsException("JENKINS_CONNECTION_FAILED");
				}

				break;

			}
		}

	}

	/**
	 * Leaves the build untouched when the report is blank. Otherwise it parses, patches each
	 * matched test case and writes the pass/fail counters and the parse error text. When the
	 * parser throws, the counters keep their previous values and only the error code is written.
	 */
	private void parseRobotOutputAndPatchTestCaseStatuses(String outputReport, Topic testRun,
			JenkinsConnection jenkinsConnection, TestRunJenkinsBuild jenkinsBuild, String sentTestCaseIds) {

		// Month name, two-digit day, year and a 12-hour clock with an AM/PM marker; the English
		// locale keeps month names and the marker the same whatever the server's default locale
		// is. A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);

		if (!outputReport.isBlank()) {
			// Which TestResultStatus stands for pass or fail is configured per Jenkins connection,
			// not fixed in code.
			TestResultStatus testResutPassStatus = jenkinsConnection
					.getJenkinsConnectionRobotFrameworkConfiguration().getTestResultStatusPass();
			TestResultStatus testResutFailStatus = jenkinsConnection
					.getJenkinsConnectionRobotFrameworkConfiguration().getTestResultStatusFail();

			int passedTCNb = 0;
			int failedTCNb = 0;

			Map<String, Object> parseResult = new HashMap<>();
			try {
				parseResult = parseRobotOutput(outputReport, testRun, sentTestCaseIds);

				Map<TestRunTestCase, String> testCaseResults = (Map<TestRunTestCase, String>) parseResult
						.get("testCaseResults");

				// update related test cases in the test run
				for (Map.Entry<TestRunTestCase, String> testCaseStatus : testCaseResults.entrySet()) {
					// parseRobotOutput only produces "PASS" or "FAIL", so every other entry is
					// counted as failed.
					if (testCaseStatus.getValue().equalsIgnoreCase("PASS"))
						passedTCNb++;
					else
						failedTCNb++;

					// patch test run test case
					patchTestRunTestCase(testCaseStatus.getKey(),
							testCaseStatus.getValue().equalsIgnoreCase("PASS") ? testResutPassStatus
									: testResutFailStatus,
							jenkinsConnection.getDisplayedUsername(), formatter.format(new Date()),
							jenkinsBuild.getUrl(), jenkinsBuild.getNumber());
				}

				// update test run jenkins build
				jenkinsBuild.setPassedTestCasesNumber(passedTCNb);
				// Counters are only written after the whole loop, so they match exactly the test
				// cases that were patched.
				jenkinsBuild.setFailedTestCasesNumber(failedTCNb);

				// Receives either "NO_ERRORS" or the ";"-terminated list of key problems built by
				// the parser.
				jenkinsBuild.setReportParseErrors((String) parseResult.get("reportParseErrors"));

			} catch (JenkinsException e) {

				// When the parser throws, the exception's code (e.g. INVALID_REPORT_OUTPUT_XML_FILE)
				// is stored as the build's parse errors.
				String errors = e.getMessage();
				e.printStackTrace();
				// The parse error field then holds a single code such as
				// EMPTY_REPORT_OUTPUT_XML_FILE_TAGS instead of a list.
				jenkinsBuild.setReportParseErrors(errors);
			}

		}
	}

	/**
	 * Katalon variant: four configured statuses (pass, fail, error, incomplete) and four counters,
	 * with the same blank-report and exception handling as the Robot helper.
	 */
	private void parseKatalonOutputAndPatchTestCaseStatuses(String outputReport, Topic testRun,
			JenkinsConnection jenkinsConnection, TestRunJenkinsBuild jenkinsBuild, String sentTestCaseIds) {

		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);

		if (!outputReport.isBlank()) {
			TestResultStatus testResutPassStatus = jenkinsConnection
					.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusPass();
			TestResultStatus testResutFailStatus = jenkinsConnection
					.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusFail();
			TestResultStatus testResutErrorStatus = jenkinsConnection
					.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusError();
			TestResultStatus testResutIncompleteStatus = jenkinsConnection
					.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusIncomplete();

			int passedTCNb = 0;
			int failedTCNb = 0;
			int errorTCNb = 0;
			int incompleteTCNb = 0;

			Map<String, Object> parseResult = new HashMap<>();
			try {
				parseResult = parseKatalonOutput(outputReport, testRun, sentTestCaseIds);

				Map<TestRunTestCase, String> testCaseResults = (Map<TestRunTestCase, String>) parseResult
						.get("testCaseResults");

				// update related test cases in the test run
				for (Map.Entry<TestRunTestCase, String> testCaseStatus : testCaseResults.entrySet()) {

					TestResultStatus status = null;

					// A result string outside these four cases leaves status null and moves no
					// counter; the test case is still patched with that null status.
					switch (testCaseStatus.getValue()) {
					case "PASS":
						status = testResutPassStatus;
						passedTCNb++;
						break;
					case "FAIL":
						status = testResutFailStatus;
						failedTCNb++;
						break;
					case "ERROR":
						status = testResutErrorStatus;
						errorTCNb++;
						break;
					case "INCOMPLETE":
						status = testResutIncompleteStatus;
						incompleteTCNb++;
						break;
					}

					// patch test run test case
					patchTestRunTestCase(testCaseStatus.getKey(), status, jenkinsConnection.getDisplayedUsername(),
							formatter.format(new Date()), jenkinsBuild.getUrl(), jenkinsBuild.getNumber());
				}

				// update test run jenkins build
				jenkinsBuild.setPassedTestCasesNumber(passedTCNb);
				jenkinsBuild.setFailedTestCasesNumber(failedTCNb);
				// Error and incomplete counts are Katalon-specific; the skipped and pending fields
				// keep whatever they held before.
				jenkinsBuild.setErrorTestCasesNumber(errorTCNb);
				jenkinsBuild.setIncompleteTestCasesNumber(incompleteTCNb);

				jenkinsBuild.setReportParseErrors((String) parseResult.get("reportParseErrors"));

			} catch (JenkinsException e) {

				// As in the Robot branch, the exception's code is stored as the parse errors.
				String errors = e.getMessage();
				e.printStackTrace();
				jenkinsBuild.setReportParseErrors(errors);
			}

		}
	}

	/**
	 * Cypress variant: pass, fail, skipped and pending map to configured statuses, with the same
	 * blank-report and exception handling as the other two helpers.
	 */
	private void parseCypressOutputAndPatchTestCaseStatuses(String outputReport, Topic testRun,
			JenkinsConnection jenkinsConnection, TestRunJenkinsBuild jenkinsBuild, String sentTestCaseIds) {

		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);

		if (!outputReport.isBlank()) {
			TestResultStatus testResutPassStatus = jenkinsConnection
					.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusPass();
			TestResultStatus testResutFailStatus = jenkinsConnection
					.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusFail();
			TestResultStatus testResutSkippedStatus = jenkinsConnection
					.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusSkipped();
			TestResultStatus testResutPendingStatus = jenkinsConnection
					.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusPending();

			int passedTCNb = 0;
			int failedTCNb = 0;
			int skippedTCNb = 0;
			int pendingTCNb = 0;

			Map<String, Object> parseResult = new HashMap<>();
			try {
				parseResult = parseCypressOutput(outputReport, testRun, sentTestCaseIds);

				Map<TestRunTestCase, String> testCaseResults = (Map<TestRunTestCase, String>) parseResult
						.get("testCaseResults");

				// update related test cases in the test run
				for (Map.Entry<TestRunTestCase, String> testCaseStatus : testCaseResults.entrySet()) {

					TestResultStatus status = null;

					// parseCypressOutput yields "" when none of the test's flags is set; that
					// falls through the switch, so status stays null and no counter changes.
					switch (testCaseStatus.getValue()) {
					case "PASS":
						status = testResutPassStatus;
						passedTCNb++;
						break;
					case "FAIL":
						status = testResutFailStatus;
						failedTCNb++;
						break;
					case "SKIPPED":
						status = testResutSkippedStatus;
						skippedTCNb++;
						break;
					case "PENDING":
						status = testResutPendingStatus;
						pendingTCNb++;
						break;
					}

					// patch test run test case
					patchTestRunTestCase(testCaseStatus.getKey(), status, jenkinsConnection.getDisplayedUsername(),
							formatter.format(new Date()), jenkinsBuild.getUrl(), jenkinsBuild.getNumber());
				}

				// update test run jenkins build
				jenkinsBuild.setPassedTestCasesNumber(passedTCNb);
				jenkinsBuild.setFailedTestCasesNumber(failedTCNb);
				// Skipped and pending are Cypress-specific; the error and incomplete fields keep
				// whatever they held before.
				jenkinsBuild.setSkippedTestCasesNumber(skippedTCNb);
				jenkinsBuild.setPendingTestCasesNumber(pendingTCNb);

				jenkinsBuild.setReportParseErrors((String) parseResult.get("reportParseErrors"));

			} catch (JenkinsException e) {

				// As in the Robot branch, the exception's code is stored as the parse errors.
				String errors = e.getMessage();
				e.printStackTrace();
				jenkinsBuild.setReportParseErrors(errors);
			}

		}
	}

	/**
	 * Marks one test run test case as executed by Jenkins and saves it at once, so each matched
	 * case is a separate save call.
	 */
	private void patchTestRunTestCase(TestRunTestCase testRunTestCase, TestResultStatus testResultStatus,
			String executedBy, String executedAt, String buildUrl, int buildNumber) {
		testRunTestCase.setOverallStatus(testResultStatus);
		// The manual executor is cleared, leaving the Jenkins flag together with the text below as
		// the record of who ran it.
		testRunTestCase.setExecutedBy(null);
		testRunTestCase.setExecutedByJenkins(true);
		// For user "bot", formatted time T, URL U and build 12 this gives: Executed by bot at T,
		// build url: <a href='U'> #12</a>.
		String overallActualResult = "Executed by " + executedBy + " at " + executedAt + ", build url: <a href='"
				+ buildUrl + "'> #" + buildNumber + "</a>";
		// Text from earlier runs is kept and the new line is appended after a "<br>", so repeated
		// builds build up an HTML history.
		testRunTestCase.setOverallActualResult(testRunTestCase.getOverallActualResult() != null
				? testRunTestCase.getOverallActualResult() + "<br>" + overallActualResult
				: overallActualResult);
		testRunTestCaseService.save(testRunTestCase);
	}

	// XML stream reader that refuses DTDs and external entities
	private XMLStreamReader createSafeXmlReader(String xml) throws XMLStreamException {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		// The whole report is read from memory; a malformed document surfaces as
		// XMLStreamException here or while unmarshalling.
		return xmlInputFactory.createXMLStreamReader(new StringReader(xml));
	}

	// 1- loop over and parse the report
	// 1.1- if test case passed -> set result.status = PASS
	// 1.2- if test case failed -> set result.status = FAIL
	private Map<String, Object> parseRobotOutput(String outputReport, Topic testRun, String sentTestCaseIds)
			throws JenkinsException {
		// Insertion-ordered maps keep results in report order; the returned map always holds
		// exactly the keys "testCaseResults" and "reportParseErrors".
		Map<String, Object> returnedData = new LinkedHashMap<>();
		Map<TestRunTestCase, String> testCaseResults = new LinkedHashMap<>();
		String parseErrors = "";

		try {
			System.out.println("PArsing Robot report ....... ");
			JAXBContext jaxbContext = JAXBContext.newInstance(RobotFrameworkOutputModel.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// The ids are split on commas without trimming, so each entry must match a report key
			// character for character.
			List<String> sentTestCases = List.of(sentTestCaseIds.split(","));

			RobotFrameworkOutputModel robotFrameworkOutputModel = (RobotFrameworkOutputModel) jaxbUnmarshaller
					.unmarshal(createSafeXmlReader(outputReport));

			// Results are taken from tag statistics, so a Robot test is found only when one of its
			// tags equals a sent test case key. An empty tag list throws
			// EMPTY_REPORT_OUTPUT_XML_FILE_TAGS, which this method's catch does not intercept.
			if (robotFrameworkOutputModel.getStatistics().getTagStats().isEmpty()) {
				throw new JenkinsException("EMPTY_REPORT_OUTPUT_XML_FILE_TAGS");
			} else {
				for (Stat tcStatus : robotFrameworkOutputModel.getStatistics().getTagStats()) {
					// for every test case in stats do
					if (sentTestCases.contains(tcStatus.getValue())) {
						// get the test case
						TestRunTestCase testRunTestCase = testRunTestCaseService
								.getByTestRunAndTestCaseKey(testRun, tcStatus.getValue());
						// Any pass counted for the tag gives PASS: a tag with pass 1 and fail 2 is
						// recorded as PASS, and only pass 0 gives FAIL.
						if (testRunTestCase != null) {
							testCaseResults.put(testRunTestCase, tcStatus.getPass() != 0 ? "PASS" : "FAIL");
						} else
							parseErrors = new StringBuilder(parseErrors)
									.append("NO_TC_FOUND_WITH_ID_" + tcStatus.getValue()).append(";").toString();

					}
				}

				// verify if any received test case is not in the output
				if (sentTestCases.size() > testCaseResults.size()) {
					// The size check only skips work when every sent key produced a result.
					// Otherwise each sent key with no parsed test case is listed. Sent "A,B,C"
					// with results for A and C gives "NO_RESULT_FOUND_FOR_ID_B;". A key found in
					// the report but without a test run row gets both NO_TC_FOUND_WITH_ID_ and
					// NO_RESULT_FOUND_FOR_ID_ entries.
					List<String> parsedTcs = testCaseResults.keySet().stream()
							.map(item -> item.getTestCase().getKey()).collect(Collectors.toList());

					sentTestCases = sentTestCases.stream().filter(testCaseKey -> !parsedTcs.contains(testCaseKey))
							.collect(Collectors.toList());

					if (!sentTestCases.isEmpty()) {
						for (String key : sentTestCases) {
							parseErrors = new StringBuilder(parseErrors).append("NO_RESULT_FOUND_FOR_ID_" + key)
									.append(";").toString();
						}
					}
				}
			}

		} catch (JAXBException | XMLStreamException e) {
			e.printStackTrace();
			// Unmarshalling or XML reader failures all become one code; the cause is only printed
			// to standard error.
			throw new JenkinsException("INVALID_REPORT_OUTPUT_XML_FILE");
		}

		returnedData.put("testCaseResults", testCaseResults);
		// "NO_ERRORS" is stored instead of an empty string so that a parse that ran without
		// problems can be told apart from one that never ran.
		returnedData.put("reportParseErrors", parseErrors.isEmpty() ? "NO_ERRORS" : parseErrors);

		return returnedData;
	}

	/**
	 * Walks every test suite and each of its test cases. A suite list that is empty, or any single
	 * suite with no test cases, aborts the whole parse with an EMPTY_ code, and results gathered
	 * so far are dropped.
	 */
	private Map<String, Object> parseKatalonOutput(String outputReport, Topic testRun, String sentTestCaseIds)
			throws JenkinsException {
		Map<String, Object> returnedData = new LinkedHashMap<>();
		Map<TestRunTestCase, String> testCaseResults = new LinkedHashMap<>();
		String parseErrors = "";

		try {
			System.out.println("Parsing Katalon report ......");
			JAXBContext jaxbContext = JAXBContext.newInstance(KatalonFrameworkOutputModel.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			List<String> sentTestCases = List.of(sentTestCaseIds.split(","));

			KatalonFrameworkOutputModel katalonFrameworkOutputModel = (KatalonFrameworkOutputModel) jaxbUnmarshaller
					.unmarshal(createSafeXmlReader(outputReport));

			if (katalonFrameworkOutputModel.getTestsuite().isEmpty()) {
				throw new JenkinsException("EMPTY_REPORT_OUTPUT_XML_FILE_TEST_SUITES");
			} else {
				for (TestSuite testSuite : katalonFrameworkOutputModel.getTestsuite()) {
					// for every test suite in the output -> do
					if (testSuite.getTestcases().isEmpty()) {
						throw new JenkinsException("EMPTY_REPORT_OUTPUT_XML_FILE_TEST_CASES");
					} else {
						for (TestCase testCase : testSuite.getTestcases()) {
							// for every test case in test suite -> do
							String tcKey = testCase.getName();
							if (testCase.getName().lastIndexOf("/") != -1)
								tcKey = tcKey.substring(testCase.getName().lastIndexOf("/") + 1);

							tcKey = tcKey.substring(0, tcKey.indexOf("_"));
							System.out.println(tcKey);

							// if the test case is in the sent test cases
							if (List.of(sentTestCaseIds.split(",")).contains(tcKey)) {
								TestRunTestCase testRunTestCase = testRunTestCaseService
										.getByTestRunAndTestCaseKey(testRun, tcKey);

								if (testRunTestCase != null) {
									String status = "";
									// get the overall status from the results --> [PASS | FAIL | ERROR |
									// INCOMPLETE]
									switch (testCase.getStatus()) {
									case "PASSED":
										status = "PASS";
										break;
									case "FAILED":
										status = "FAIL";
										break;
									case "ERROR":
										status = "ERROR";
										break;
									case "INCOMPLETE":
										status = "INCOMPLETE";
										break;
									}

									testCaseResults.put(testRunTestCase, status);
								} else
									parseErrors = new StringBuilder(parseErrors)
											.append("NO_TC_FOUND_WITH_ID_" + tcKey).append(";").toString();
							}
						}
					}
				}

				// verify if any received test case is not in the output
				if (sentTestCases.size() > testCaseResults.size()) {
					List<String> parsedTcs = testCaseResults.keySet().stream()
							.map(item -> item.getTestCase().getKey()).collect(Collectors.toList());

					sentTestCases = sentTestCases.stream().filter(testCaseKey -> !parsedTcs.contains(testCaseKey))
							.collect(Collectors.toList());

					if (!sentTestCases.isEmpty()) {
						for (String key : sentTestCases) {
							parseErrors = new StringBuilder(parseErrors).append("NO_RESULT_FOUND_FOR_ID_" + key)
									.append(";").toString();
						}
					}
				}
			}

		} catch (JAXBException | XMLStreamException e) {
			e.printStackTrace();
			// XML problems map to INVALID_REPORT_OUTPUT_XML_FILE, while the EMPTY_ codes thrown
			// above pass through unchanged.
			throw new JenkinsException("INVALID_REPORT_OUTPUT_XML_FILE");
		}

		returnedData.put("testCaseResults", testCaseResults);
		returnedData.put("reportParseErrors", parseErrors.isEmpty() ? "NO_ERRORS" : parseErrors);

		return returnedData;
	}

	/**
	 * Reads the Cypress JSON with Jackson and walks the suites of the first results entry. An
	 * empty results list or an empty first suite list throws
	 * EMPTY_REPORT_OUTPUT_JSON_FILE_TEST_SUITES, and a suite without tests throws
	 * EMPTY_REPORT_OUTPUT_JSON_FILE_TEST_CASES.
	 */
	private Map<String, Object> parseCypressOutput(String outputReport, Topic testRun, String sentTestCaseIds)
			throws JenkinsException {
		Map<String, Object> returnedData = new LinkedHashMap<>();
		Map<TestRunTestCase, String> testCaseResults = new LinkedHashMap<>();
		String parseErrors = "";

		try {
			System.out.println("Parsing Cypress Report ..... ");
			CypressFrameworkOutputModel cypressFrameworkOutputModel = new ObjectMapper().readValue(outputReport,
					CypressFrameworkOutputModel.class);
			List<String> sentTestCases = List.of(sentTestCaseIds.split(","));

			if (cypressFrameworkOutputModel.getResults().isEmpty()
					|| cypressFrameworkOutputModel.getResults().get(0).getSuites().isEmpty()) {
				throw new JenkinsException("EMPTY_REPORT_OUTPUT_JSON_FILE_TEST_SUITES");
			} else {
				// only the first results object is considered

				for (CypressFrameworkOutputModelSuite testSuite : cypressFrameworkOutputModel.getResults().get(0)
						.getSuites()) {
					// for every test suite in the output -> do
					if (testSuite.getTests().isEmpty()) {
						throw new JenkinsException("EMPTY_REPORT_OUTPUT_JSON_FILE_TEST_CASES");
					} else {
						for (CypressFrameworkOutputModelTest testCase : testSuite.getTests()) {
							// for every test case in test suite -> do
							String tcKey = testCase.getTitle();

							// Unlike Katalon names, titles are not split on "/"; the key is
							// everything before the first underscore, so "ABC-12_logs in" gives
							// "ABC-12".
							tcKey = tcKey.substring(0, tcKey.indexOf("_"));
							System.out.println(tcKey);
							System.out.println("all : " + sentTestCaseIds);

							// if the test case is in the sent test cases
							if (sentTestCases.contains(tcKey)) {
								TestRunTestCase testRunTestCase = testRunTestCaseService
										.getByTestRunAndTestCaseKey(testRun, tcKey);

								if (testRunTestCase != null) {
									String status = "";
									// get the overall status from the results --> [PASS | FAIL | PENDING |
									// SKIPPED]
									if (testCase.isPass()) {
										status = "PASS";
									} else if (testCase.isFail()) {
										status = "FAIL";
									} else if (testCase.isPending()) {
										status = "PENDING";
									} else if (testCase.isSkipped()) {
										status = "SKIPPED";
									}

									testCaseResults.put(testRunTestCase, status);
								} else
									parseErrors = new StringBuilder(parseErrors)
											.append("NO_TC_FOUND_WITH_ID_" + tcKey).append(";").toString();
							}
						}
					}
				}

				// verify if any received test case is not in the output
				if (sentTestCases.size() > testCaseResults.size()) {
					List<String> parsedTcs = testCaseResults.keySet().stream()
							.map(item -> item.getTestCase().getKey()).collect(Collectors.toList());

					sentTestCases = sentTestCases.stream().filter(testCaseKey -> !parsedTcs.contains(testCaseKey))
							.collect(Collectors.toList());

					if (!sentTestCases.isEmpty()) {
						for (String key : sentTestCases) {
							parseErrors = new StringBuilder(parseErrors).append("NO_RESULT_FOUND_FOR_ID_" + key)
									.append(";").toString();
						}
					}
				}
			}

		} catch (IOException e) {
			// Jackson's parse and mapping errors are IOExceptions, so any unreadable or mismatched
			// JSON ends here as INVALID_REPORT_OUTPUT_JSON_FILE.
			e.printStackTrace();
			System.out.println("EXCEPTION");
			System.out.println(e.getMessage());
			throw new JenkinsException("INVALID_REPORT_OUTPUT_JSON_FILE");
		}

		returnedData.put("testCaseResults", testCaseResults);
		returnedData.put("reportParseErrors", parseErrors.isEmpty() ? "NO_ERRORS" : parseErrors);

		return returnedData;
	}

	/**
	 * Returns null for a test run with no Jenkins connection; otherwise it returns the
	 * connection's build with the newest createdAt, as chosen by the derived repository query.
	 */
	@Override
	public TestRunJenkinsBuild getLastBuild(Topic testRun) {
		return testRun.getTestRunJenkinsConnection() != null
				? testRunJenkinsBuildRepository
						.findTopByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(
								testRun.getTestRunJenkinsConnection().getId()) : null;
	}

	/**
	 * Every build of the connection, newest first by createdAt.
	 */
	@Override
	public List<TestRunJenkinsBuild> getAllBuilds(TestRunJenkinsConnection testRunJenkinsConnection) {
		return testRunJenkinsBuildRepository.findAllByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(testRunJenkinsConnection.getId());
	}

	@Override
	public void saveTestRunJenkinsBuild(TestRunJenkinsBuild testRunJenkinsBuild) {
		testRunJenkinsBuildRepository.save(testRunJenkinsBuild);
	}

	/**
	 * The count covers all builds of the connection; the ordering in the query name does not
	 * change the number.
	 */
	@Override
	public int countAllBuilds(TestRunJenkinsConnection testRunJenkinsConnection) {
		return testRunJenkinsBuildRepository.countAllByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(testRunJenkinsConnection.getId());
	}

	@Override
	public List<TestRunJenkinsBuild> getAllBuildsPerPage(TestRunJenkinsConnection testRunJenkinsConnection, int selectedPage, int limit) {
		// PageRequest pages start at zero and are sorted newest first, so page 2 with limit 10
		// returns the 21st to 30th newest builds.
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
		
		return testRunJenkinsBuildRepository.findAllByTestRunJenkinsConnectionId(testRunJenkinsConnection.getId(), pagingResult);
	}

}
