/*
 * Exposes REST endpoints that tie a test run to a Jenkins connection and job, start builds for
 * chosen test cases, report build results, and receive build reports from Jenkins through a
 * webhook. Every endpoint that takes a test run id follows the same path: parse the id, load the
 * topic, confirm that its category matches the test-run category, check the caller's project
 * permissions, then hand off to a private validator and an action helper. The webhook endpoints
 * skip the user check and instead match a webhook token to a stored Jenkins connection and compare
 * the X-API-Key header with that connection's decrypted API token. Build records are read and
 * written through TestRunJenkinsService, and the Jenkins server itself is reached only through
 * JenkinsRestClient.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.offbytwo.jenkins.JenkinsServer;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TestRunJenkinsBuildStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsBuild;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jenkins.dto.JenkinsConnectionResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.jenkins.dto.TestRunJenkinsBuildDetailsData;
import com.ralvetro.qacoverage.rest.test.run.jenkins.dto.TestRunJenkinsBuildDetailsDataList;
import com.ralvetro.qacoverage.rest.test.run.jenkins.dto.TestRunJenkinsBuildRequestData;
import com.ralvetro.qacoverage.rest.test.run.jenkins.dto.TestRunJenkinsConnectionData;
import com.ralvetro.qacoverage.rest.test.run.jenkins.dto.TestRunJenkinsWebhookPayload;
import com.ralvetro.qacoverage.rest.topic.dto.TopicTestResultStatusData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsConnectionService;
import com.ralvetro.qacoverage.service.integration.jenkins.JenkinsRestClient;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.JenkinsException;
import com.ralvetro.qacoverage.service.test.run.TestRunJenkinsService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test-run/jenkins")
@CrossOrigin("*")
@Api("/test-run/jenkins")
public class TestRunJenkinsController {

    /**
     * Supplies the license type and the original machine id, which decide the category name that a
     * test run topic must carry.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private JenkinsConnectionService jenkinsConnectionService;

    @Autowired
    private TestRunJenkinsService testRunJenkinsService;

    @Autowired
    private JenkinsRestClient jenkinsRestClient;

    /**
     * Decrypts stored Jenkins API tokens in INTEGRATION_MODE, both to log in to Jenkins and to
     * compare them with the API key a webhook sends.
     */
    @Autowired
    private SystemPasswordService systemPasswordService;

    /**
     * Resolves test run test case ids from build requests, both when they are validated and when
     * they are turned into test case keys.
     */
    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    private static final Logger LOGGER = LogManager.getLogger(TestRunJenkinsController.class);

    /**
     * Saves or replaces the job mapping for a test run and answers 200
     * TEST_RUN_JENKINS_CONNECTION_SAVED. The caller needs MANAGE_TEST_RUN, and the mapping can
     * change only while the test run has no builds.
     */
    @ApiOperation("Map a test run to a jenkins connection and a job name")
    @PutMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity saveTestRunJenkinsConnection(@PathVariable final String id, @RequestBody final TestRunJenkinsConnectionData testRunJenkinConnectionData) throws Exception {
        // The connected user is loaded before the try block, so a failure here is not turned into
        // the INVALID_DATA response below.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
            // below turns into 400 INVALID_DATA instead of a server error.
            final Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // On ON_PREMISE licenses the stored category names are compared in the form returned
            // by sha1Encode, salted with the original machine id, so the plain name would never
            // match there. Other license types compare against the plain TEST_RUN name.
            String trCat = TopicCategories.TEST_RUN.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
            }
            // checkUserAuthorization returns null when the user is allowed and otherwise returns
            // the ready error response, so any non-null result is returned as is.
            final ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN"));
            if (userAccountValidity != null) return userAccountValidity;
            // Validation must pass before saving, because the save helper assumes that the Jenkins
            // connection id parses and resolves to an existing connection.
            final ResponseEntity testRunJenkinsConnectionDataValidity = checkTestRunJenkinsConnectionData(testRunJenkinConnectionData, testRun);
            if (testRunJenkinsConnectionDataValidity != null) return testRunJenkinsConnectionDataValidity;
            saveTestRunJenkinsConnection(testRun, testRunJenkinConnectionData);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_CONNECTION_SAVED.name()), HttpStatus.OK);
    }

    /**
     * Returns the current job mapping of a test run to any user holding VIEW_TEST_RUN or
     * MANAGE_TEST_RUN. If no mapping exists, the body is an empty TestRunJenkinsConnectionData and
     * the status is still 200.
     */
    @ApiOperation("Get test run jenkins connection")
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity getTestRunJenkinsConnection(@PathVariable final String id) throws Exception {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            final Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String trCat = TopicCategories.TEST_RUN.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
            }
            final ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("VIEW_TEST_RUN", "MANAGE_TEST_RUN"));
            if (userAccountValidity != null) return userAccountValidity;
            return new ResponseEntity(buildTestRunJenkinsConnectionData(testRun), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns build details for a test run: view "last" gives one build, and view "all" gives one
     * page of builds with a total count. The view name is matched case-insensitively, and page
     * numbers start at 1.
     */
    @ApiOperation("Get test run jenkins Last Build Details")
    @GetMapping(value = "/build/{id}/{view}", produces = "application/json")
    public ResponseEntity getTestRunJenkinsBuildsDetailsPerPage(@PathVariable final String id, @PathVariable final String view, @RequestParam(required = false) final Integer page, @RequestParam(required = false) final Integer limit) throws Exception {
        final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Lower-casing lets "Last" or "ALL" pass. Any other value is rejected before the id is
        // parsed or the topic is loaded.
        if (!List.of("all", "last").contains(view.toLowerCase())) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_VIEW.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            final Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String trCat = TopicCategories.TEST_RUN.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
            }
            final ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("VIEW_TEST_RUN", "MANAGE_TEST_RUN"));
            if (userAccountValidity != null) return userAccountValidity;
            // When there is no mapping or no build yet, the response is 200 with a details object
            // that carries only the automation framework name, or "" when the framework is unknown
            // or no mapping exists.
            final TestRunJenkinsConnection testRunJenkinsConnection = testRun.getTestRunJenkinsConnection();
            if (testRunJenkinsConnection == null || testRunJenkinsConnection.getTestRunJenkinsBuilds().isEmpty()) {
                return new ResponseEntity(new TestRunJenkinsBuildDetailsData(testRunJenkinsConnection != null && testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework() != null ? testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework().name() : ""), HttpStatus.OK);
            }
            // equalsIgnoreCase matches the lower-cased check above, so "last", "Last" and "LAST"
            // all lead here.
            if (view.equalsIgnoreCase("LAST")) {
                final TestRunJenkinsBuild testRunJenkinsBuild = testRunJenkinsService.getLastBuild(testRun);
                return new ResponseEntity(buildTestRunJenkinsBuildDetailsData(testRunJenkinsBuild, connectedUser, testRunJenkinsConnection), HttpStatus.OK);
            }
            // Both page and limit are needed for the paged view. For example, page=2 and limit=10
            // become selectedPage 1, and limit is passed to the service unchanged.
            if (page != null && limit != null) {
                final int selectedPage = page - 1;
                final int total = testRunJenkinsService.countAllBuilds(testRunJenkinsConnection);
                final List<TestRunJenkinsBuild> testRunJenkinsBuilds = testRunJenkinsService.getAllBuildsPerPage(testRunJenkinsConnection, selectedPage, limit);
                return new ResponseEntity(buildTestRunJenkinsBuildDetailsDataList(total, testRunJenkinsBuilds, connectedUser, testRunJenkinsConnection), HttpStatus.OK);
            }
            // Reached only for view "all" when page or limit is missing.
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Starts a Jenkins build for the test run, for either a custom list of test run test case ids
     * or all of its test cases, and answers 201 TEST_RUN_JENKINS_BUILD_STARTED. The caller needs
     * MANAGE_TEST_CASE_EXECUTION rather than a test-run permission.
     */
    @ApiOperation("Launch the job build for the given TR using selected TC ids")
    @PostMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity launchTRJobBuild(@PathVariable final String id, @RequestBody final TestRunJenkinsBuildRequestData testRunJenkinsBuildRequestData) throws Exception {
        final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            final Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String trCat = TopicCategories.TEST_RUN.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
            }
            final ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null) return userAccountValidity;
            // Validation also resolves every custom id, so the launch helper below can look them
            // up again without null checks.
            final ResponseEntity testRunJenkinsBuildRequestDataValidity = checkTestRunJenkinsBuildRequestData(testRunJenkinsBuildRequestData, testRun);
            if (testRunJenkinsBuildRequestDataValidity != null) return testRunJenkinsBuildRequestDataValidity;
            launchTestRunJenkinsBuild(testRun, testRunJenkinsBuildRequestData);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (JenkinsException exception) {
            return new ResponseEntity(new MessageResponseData(exception.getMessage().toUpperCase()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_BUILD_STARTED.name()), HttpStatus.CREATED);
    }

    /**
     * Validates a build request against the test run and returns null when the build may start.
     * Checks run in this order: a mapping exists, the last build is not PENDING or BUILDING, the
     * selection type is known, and each custom id belongs to this test run.
     */
    private ResponseEntity checkTestRunJenkinsBuildRequestData(final TestRunJenkinsBuildRequestData testRunJenkinsBuildRequestData, final Topic testRun) {
        if (testRun.getTestRunJenkinsConnection() == null) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_CONNECTION_NOT_DEFINED.name()), HttpStatus.BAD_REQUEST);
        }
        // Only the most recent build is checked, and a running one gives 401
        // JENKINS_BUILD_ALREADY_STARTED. With no builds at all, getLastBuild is not called.
        if (!testRun.getTestRunJenkinsConnection().getTestRunJenkinsBuilds().isEmpty()) {
            if (testRunJenkinsService.getLastBuild(testRun).getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.PENDING.name()) || testRunJenkinsService.getLastBuild(testRun).getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.BUILDING.name())) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.JENKINS_BUILD_ALREADY_STARTED.name()), HttpStatus.UNAUTHORIZED);
            }
        }
        // This membership test is case-sensitive, so only the exact strings "CUSTOM" and "ALL"
        // pass, even though later comparisons ignore case.
        if (!List.of("CUSTOM", "ALL").contains(testRunJenkinsBuildRequestData.getTcSelectionType())) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // With "ALL" the tcIds list is not read. With "CUSTOM" each id is parsed, and a malformed
        // id throws IllegalArgumentException up to the caller's catch.
        if (testRunJenkinsBuildRequestData.getTcSelectionType().equalsIgnoreCase("CUSTOM")) {
            for (final String trTcId : testRunJenkinsBuildRequestData.getTcIds()) {
                final TestRunTestCase trTc = testRunTestCaseService.get(UUID.fromString(trTcId));
                if (trTc == null) {
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
                }
                // An id that resolves to a test case of another test run is rejected, so a build
                // can only cover this run's own test cases.
                if (!trTc.getTestRun().isEqualTo(testRun)) {
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_MISMATCH.name()), HttpStatus.BAD_REQUEST);
                }
            }
        }
        return null;
    }

    /**
     * Webhook endpoint that Jenkins calls after a build, carrying a report file, the test run id
     * and test case ids. The test run is found by the payload's testRunId, and the token and
     * X-API-Key are checked in the helper.
     */
    @ApiOperation("Process update Test run test case statuses after jenkins build")
    @PostMapping(value = "/webhook/{webhookToken}")
    public ResponseEntity processPostJenkinsBuildData(@PathVariable final String webhookToken, @RequestHeader("X-API-Key") final String jenkinsApiKey, @RequestBody final TestRunJenkinsWebhookPayload payload) throws Exception {
        //get the test run
        LOGGER.debug(">>> WEBHOOK Called");
        // Both the test run id and the report file must be present. This check comes before the
        // try block, so a missing value gives 400 without any lookup.
        if (QacoverageUtils.isNullOrEmpty(payload.getTestRunId()) || QacoverageUtils.isNullOrEmpty(payload.getFile())) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            final Topic testRun = topicService.get(UUID.fromString(payload.getTestRunId()));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            LOGGER.debug(">>> WEBHOOK TR :" + testRun.getAccount().getName() + " / " + testRun.getKey());
            final TestRunJenkinsConnection testRunJenkinsConnection = testRun.getTestRunJenkinsConnection();
            // A webhook for a test run with no mapping, or with a mapping that has never launched
            // a build, is rejected, since the helper updates the last build.
            if (testRunJenkinsConnection == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_CONNECTION_NOT_DEFINED.name()), HttpStatus.BAD_REQUEST);
            }
            if (testRunJenkinsConnection.getTestRunJenkinsBuilds().isEmpty()) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_CONNECTION_BUILD_NOT_LAUNCHED.name()), HttpStatus.BAD_REQUEST);
            }
            //Validate the webhook, then update the last build and the test case statuses
            checkDataValidityAndProcessJenkinsPostBuild(testRun, testRunJenkinsConnection, webhookToken, jenkinsApiKey, payload);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // 201 JENKINS_BUILD_DATA_SAVED is returned even when the helper found token or key errors,
        // because those errors are stored on the build record and do not change the response.
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.JENKINS_BUILD_DATA_SAVED.name()), HttpStatus.CREATED);
    }

    /**
     * Records the outcome of the webhook on the test run's last build. Token and API key problems
     * are written to its reportParseErrors, and the report is processed only when no such problem
     * was found.
     */
    private void checkDataValidityAndProcessJenkinsPostBuild(final Topic testRun, final TestRunJenkinsConnection testRunJenkinsConnection, final String webhookToken, final String jenkinsApiKey, final TestRunJenkinsWebhookPayload payload) throws Exception {
        // get last build data
        final TestRunJenkinsBuild testRunJenkinsBuild = testRunJenkinsService.getLastBuild(testRun);
        //get webhook jenkins connection
        final JenkinsConnection jenkinsConnection = jenkinsConnectionService.getByWebhookToken(webhookToken);
        // Stays "" when every check passes, so the setter below then clears any errors the build
        // record already held.
        String parseErrors = "";
        // An unknown token skips both checks below. Only one code is appended, to the errors the
        // build already held.
        if (jenkinsConnection == null) {
            parseErrors = new StringBuilder(testRunJenkinsBuild.getReportParseErrors()).append("JENKINS_CONNECTION_FROM_PLUGIN_NOT_FOUND").append(";").toString();
        } else {
            // Each branch rebuilds the string from the build's stored errors, not from
            // parseErrors. If the connection differs and the key is also wrong, the result is the
            // stored errors plus only "BAD_WEBHOOK_API_KEY;".
            if (!testRunJenkinsConnection.getJenkinsConnection().isEqualTo(jenkinsConnection)) {
                parseErrors = new StringBuilder(testRunJenkinsBuild.getReportParseErrors()).append("WRONG_TEST_RUN_JENKINS_CONNECTION_FROM_PLUGIN").append(";").toString();
            }
            // The header value is compared with the decrypted stored token ignoring case.
            if (!systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE).equalsIgnoreCase(jenkinsApiKey)) {
                parseErrors = new StringBuilder(testRunJenkinsBuild.getReportParseErrors()).append("BAD_WEBHOOK_API_KEY").append(";").toString();
            }
        }
        // The build is marked FAILURE with an end time and saved before the report is processed.
        // processJenkinsPostBuild therefore receives a record that has already been persisted.
        testRunJenkinsBuild.setReportParseErrors(parseErrors);
        // The status is set to FAILURE in every case here, before the error check below decides
        // whether the report is processed.
        testRunJenkinsBuild.setStatus(TestRunJenkinsBuildStatuses.FAILURE.name());
        testRunJenkinsBuild.setEndedAt(new Timestamp(new Date().getTime()));
        // save TRJB
        testRunJenkinsService.saveTestRunJenkinsBuild(testRunJenkinsBuild);
        //checks
        if (parseErrors.isBlank()) {
            //save trtcs and build statuses
            testRunJenkinsService.processJenkinsPostBuild(jenkinsConnection, testRun, testRunJenkinsBuild, payload.getFile(), payload.getTestCaseIds());
            // processJenkinsPostBuild runs only in this branch. When errors were found, the report
            // file and test case ids are dropped and only the error text is kept.
            LOGGER.debug(">>> WEBHOOK EXIT without Errors");
        }
        else {
            LOGGER.debug(">>> WEBHOOK EXIT with Errors :" + parseErrors);
        }
    }

    /**
     * Lets a Jenkins plugin check a webhook token and API key before sending builds. On success it
     * returns only the connection's name, as {"jenkinsConnectionName": ...}.
     */
    @ApiOperation("Check Jenkins Connection by webhook token")
    @GetMapping(value = "/webhook/{webhookToken}")
    public ResponseEntity checkJenkinsConnectionByWebhookToken(@PathVariable final String webhookToken, @RequestHeader("X-API-Key") final String jenkinsApiKey) throws Exception {
        final JenkinsConnection jenkinsConnection = jenkinsConnectionService.getByWebhookToken(webhookToken);
        if (jenkinsConnection == null) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.JENKINS_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        // A token that exists but comes with the wrong key gives 401, while an unknown token gives
        // 404.
        if (!systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE).equalsIgnoreCase(jenkinsApiKey)) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.BAD_WEBHOOK_API_KEY.name()), HttpStatus.UNAUTHORIZED);
        }
        final Map<String, String> returnedData = new HashMap();
        returnedData.put("jenkinsConnectionName", jenkinsConnection.getName());
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Turns the request into test case keys and asks the service to launch the Jenkins build. This
     * helper needs checkTestRunJenkinsBuildRequestData to have passed first, because it
     * dereferences each lookup without null checks.
     */
    private void launchTestRunJenkinsBuild(final Topic testRun, final TestRunJenkinsBuildRequestData testRunJenkinsBuildRequestData) throws Exception {
        final List<String> testCaseKeys = new ArrayList<>();
        // CUSTOM keeps the request order, and a repeated id adds its key again. Any other type
        // reaching here is "ALL", since validation allows nothing else.
        if (testRunJenkinsBuildRequestData.getTcSelectionType().equalsIgnoreCase("CUSTOM")) {
            for (String trTcId : testRunJenkinsBuildRequestData.getTcIds()) {
                testCaseKeys.add(testRunTestCaseService.get(UUID.fromString(trTcId)).getTestCase().getKey());
            }
        } else {
            // "ALL" takes the key of every test case linked to the run, in the order of the run's
            // test case collection.
            testRun.getTestRunTestCases().forEach(trTc -> testCaseKeys.add(trTc.getTestCase().getKey()));
        }
        testRunJenkinsService.launchJenkinsBuild(testRun, testCaseKeys);
    }

    /**
     * Converts one page of builds into details objects. total is the full build count from the
     * service, not the size of this page.
     */
    private TestRunJenkinsBuildDetailsDataList buildTestRunJenkinsBuildDetailsDataList(final int total, final List<TestRunJenkinsBuild> testRunJenkinsBuilds, final User connectedUser, final TestRunJenkinsConnection testRunJenkinsConnection) throws IOException, Exception {
        final List<TestRunJenkinsBuildDetailsData> returnedData = new ArrayList<>();
        for (TestRunJenkinsBuild build : testRunJenkinsBuilds) {
            returnedData.add(buildTestRunJenkinsBuildDetailsData(build, connectedUser, testRunJenkinsConnection));
        }
        return new TestRunJenkinsBuildDetailsDataList(total, returnedData);
    }

    /**
     * Builds the details object for one build, or a mapping-only object when the build is null. A
     * PENDING build is first refreshed from Jenkins, so the status, URL and times returned may be
     * newer than what was stored.
     */
    private TestRunJenkinsBuildDetailsData buildTestRunJenkinsBuildDetailsData(TestRunJenkinsBuild testRunJenkinsBuild, final User connectedUser, final TestRunJenkinsConnection testRunJenkinsConnection) throws IOException, Exception {
        if (testRunJenkinsBuild != null) {
            if (testRunJenkinsBuild.getStatus().equalsIgnoreCase(TestRunJenkinsBuildStatuses.PENDING.name())) {
                testRunJenkinsBuild = testRunJenkinsService.checkJenkinsBuildStatus(testRunJenkinsBuild);
            }
            // A new formatter on each call keeps the non-thread-safe SimpleDateFormat out of
            // shared state. It is set to the connected user's account time zone, so the same
            // timestamp shows different local times for different accounts.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
            return new TestRunJenkinsBuildDetailsData(
                    testRunJenkinsConnection.getId().toString(),
                    testRunJenkinsConnection.getJenkinsConnection().getName(),
                    testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework() != null ? testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework().name() : "",
                    testRunJenkinsConnection.getJenkinsJobName(),
                    testRunJenkinsBuild.getStatus(),
                    testRunJenkinsBuild.getUrl(),
                    testRunJenkinsBuild.getStartedAt() != null ? dateFormatter.format(testRunJenkinsBuild.getStartedAt()) : null,
                    testRunJenkinsBuild.getEndedAt() != null ? dateFormatter.format(testRunJenkinsBuild.getEndedAt()) : null,
                    buildTestRunJenkinsBuildTCStatuses(testRunJenkinsBuild, connectedUser),
                    testRunJenkinsBuild.getReportParseErrors()
            );
        } else {
            // With no build, only the mapping id, connection name, job name and framework are
            // sent. This constructor takes the job name before the framework, unlike the full
            // constructor above.
            return new TestRunJenkinsBuildDetailsData(
                    testRunJenkinsConnection.getId().toString(),
                    testRunJenkinsConnection.getJenkinsConnection().getName(),
                    testRunJenkinsConnection.getJenkinsJobName(),
                    testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework() != null ? testRunJenkinsConnection.getJenkinsConnection().getAutomationFramework().name() : ""
            );
        }
    }

    /**
     * Lists, per result status, how many test cases of the build had that status. The status
     * objects come from the framework-specific configuration of the Jenkins connection, and titles
     * are in the connected user's language.
     */
    private List<TopicTestResultStatusData> buildTestRunJenkinsBuildTCStatuses(final TestRunJenkinsBuild testRunJenkinsBuild, final User connectedUser) {
        final List<TopicTestResultStatusData> returnedData = new ArrayList<>();
        final JenkinsConnection jenkinsConnection = testRunJenkinsBuild.getTestRunJenkinsConnection().getJenkinsConnection();
        TestResultStatus statusPass = null;
        TestResultStatus statusFail = null;
        TestResultStatus statusError = null;
        TestResultStatus statusIncomplete = null;
        TestResultStatus statusSkipped = null;
        TestResultStatus statusPending = null;
        // Without a framework there is no configuration to read, so the list is empty.
        if (jenkinsConnection.getAutomationFramework() == null) {
            return returnedData;
        }
        System.out.println("Framework : " + jenkinsConnection.getAutomationFramework().name());
        // Robot supplies pass and fail, Katalon adds error and incomplete, and Cypress adds
        // skipped and pending. Any other framework leaves all six null, so the result is an empty
        // list.
        switch (jenkinsConnection.getAutomationFramework()) {
            case ROBOT:
                statusPass = jenkinsConnection.getJenkinsConnectionRobotFrameworkConfiguration().getTestResultStatusPass();
                statusFail = jenkinsConnection.getJenkinsConnectionRobotFrameworkConfiguration().getTestResultStatusFail();
                break;
            case KATALON:
                statusPass = jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusPass();
                statusFail = jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusFail();
                statusError = jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusError();
                statusIncomplete = jenkinsConnection.getJenkinsConnectionKatalonFrameworkConfiguration().getTestResultStatusIncomplete();
                break;
            case CYPRESS:
                statusPass = jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusPass();
                statusFail = jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusFail();
                statusSkipped = jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusSkipped();
                statusPending = jenkinsConnection.getJenkinsConnectionCypressFrameworkConfiguration().getTestResultStatusPending();
                break;
            default:
                break;
        }
        // Pass and fail are added as a pair, and only when both are configured. Entries then
        // follow a fixed order: pass, fail, incomplete, error, skipped, pending, each with its
        // count from the build record.
        if (statusFail != null && statusPass != null) {
            returnedData.add(new TopicTestResultStatusData(statusPass.getId().toString(), statusPass.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusPass.getColor(), testRunJenkinsBuild.getPassedTestCasesNumber()));
            returnedData.add(new TopicTestResultStatusData(statusFail.getId().toString(), statusFail.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusFail.getColor(), testRunJenkinsBuild.getFailedTestCasesNumber()));
        }
        if (statusIncomplete != null) {
            returnedData.add(new TopicTestResultStatusData(statusIncomplete.getId().toString(), statusIncomplete.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusIncomplete.getColor(), testRunJenkinsBuild.getIncompleteTestCasesNumber()));
        }
        if (statusError != null) {
            returnedData.add(new TopicTestResultStatusData(statusError.getId().toString(), statusError.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusError.getColor(), testRunJenkinsBuild.getErrorTestCasesNumber()));
        }
        if (statusSkipped != null) {
            returnedData.add(new TopicTestResultStatusData(statusSkipped.getId().toString(), statusSkipped.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusSkipped.getColor(), testRunJenkinsBuild.getSkippedTestCasesNumber()));
        }
        if (statusPending != null) {
            returnedData.add(new TopicTestResultStatusData(statusPending.getId().toString(), statusPending.getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(), statusPending.getColor(), testRunJenkinsBuild.getPendingTestCasesNumber()));
        }
        return returnedData;
    }

    /**
     * Maps the stored mapping to its response form: mapping id, Jenkins connection id and name,
     * and job name. A test run without a mapping gives the no-argument data object.
     */
    private TestRunJenkinsConnectionData buildTestRunJenkinsConnectionData(final Topic testRun) {
        final TestRunJenkinsConnection testRunJenkinsConnection = testRun.getTestRunJenkinsConnection();
        if (testRunJenkinsConnection != null) {
            return new TestRunJenkinsConnectionData(testRunJenkinsConnection.getId().toString(), testRunJenkinsConnection.getJenkinsConnection().getId().toString(), testRunJenkinsConnection.getJenkinsConnection().getName(), testRunJenkinsConnection.getJenkinsJobName());
        }
        return new TestRunJenkinsConnectionData();
    }

    /**
     * Creates a mapping when the test run has none, or changes the connection and job name of the
     * existing one so the test run keeps a single mapping. It assumes
     * checkTestRunJenkinsConnectionData has already confirmed that the connection exists.
     */
    private void saveTestRunJenkinsConnection(final Topic testRun, final TestRunJenkinsConnectionData testRunJenkinConnectionData) {
        final JenkinsConnection jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(testRunJenkinConnectionData.getJenkinsConnectionId()));
        final TestRunJenkinsConnection existingTestRunJenkinsConnection = testRun.getTestRunJenkinsConnection();
        if (existingTestRunJenkinsConnection == null) {
            testRunJenkinsService.saveTestRunJenkinsConnection(new TestRunJenkinsConnection(testRunJenkinConnectionData.getJenkinsJobName(), testRun, jenkinsConnection));
        } else {
            existingTestRunJenkinsConnection.setJenkinsConnection(jenkinsConnection);
            existingTestRunJenkinsConnection.setJenkinsJobName(testRunJenkinConnectionData.getJenkinsJobName());
            testRunJenkinsService.saveTestRunJenkinsConnection(existingTestRunJenkinsConnection);
        }
    }

    /**
     * Validates a mapping request and returns null when it may be saved. The checks run in order:
     * no builds yet, both fields present, the connection exists, it belongs to the test run's
     * account, the server answers, and the job exists on it.
     */
    private ResponseEntity checkTestRunJenkinsConnectionData(final TestRunJenkinsConnectionData testRunJenkinConnectionData, final Topic testRun) throws Exception {
        // Once any build exists the mapping is locked, and the answer is 401 so that build history
        // stays tied to the job it ran on.
        if (testRun.getTestRunJenkinsConnection() != null && !testRun.getTestRunJenkinsConnection().getTestRunJenkinsBuilds().isEmpty()) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_JENKINS_CONNECTION_CANNOT_BE_EDITED.name()), HttpStatus.UNAUTHORIZED);
        }
        // Empty fields are rejected before parsing, so only a non-empty but malformed connection
        // id reaches UUID.fromString and its IllegalArgumentException.
        if (QacoverageUtils.isNullOrEmpty(testRunJenkinConnectionData.getJenkinsConnectionId()) || QacoverageUtils.isNullOrEmpty(testRunJenkinConnectionData.getJenkinsJobName())) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        final JenkinsConnection jenkinsConnection = jenkinsConnectionService.get(UUID.fromString(testRunJenkinConnectionData.getJenkinsConnectionId()));
        if (jenkinsConnection == null) {
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.JENKINS_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        // Connections from another account are refused even when the id is valid.
        if (!jenkinsConnection.getAccount().isEqualTo(testRun.getAccount())) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
        }
        // Logs in with the stored username and the decrypted API token, so the check below also
        // fails if those credentials no longer work.
        final JenkinsServer jenkinsServer = jenkinsRestClient.createJenkinsServer(jenkinsConnection.getServerUrl(), jenkinsConnection.getUsername(), systemPasswordService.decrypt(jenkinsConnection.getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE));
        // The server is closed on every return path after it is created, both failures and
        // success.
        if (!jenkinsServer.isRunning()) {
            jenkinsServer.close();
            return new ResponseEntity(new MessageResponseData(JenkinsConnectionResponseMessages.JENKINS_CONNECTION_FAILURE.name()), HttpStatus.BAD_REQUEST);
        }
        // The job name is checked on the live server, so a name that passes the empty check but
        // does not exist on Jenkins is rejected with WRONG_JENKINS_CONNECTION_JOB_NAME.
        if (!jenkinsRestClient.checkJenkinsJob(jenkinsServer, testRunJenkinConnectionData.getJenkinsJobName())) {
            jenkinsServer.close();
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.WRONG_JENKINS_CONNECTION_JOB_NAME.name()), HttpStatus.BAD_REQUEST);
        }
        jenkinsServer.close();
        return null;
    }

}
