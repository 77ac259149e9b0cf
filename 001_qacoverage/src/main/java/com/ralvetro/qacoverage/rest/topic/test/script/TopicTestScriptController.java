/*
 * Serves the REST endpoints that read and change a test-case topic's test script and its steps. A
 * script is stored as one of four types: GHERKIN, ONE_RICH_STEP, PLAIN_TEXT or STEP_BY_STEP. Every
 * public endpoint follows the same path: it resolves the connected user, loads the topic or step
 * by UUID, checks account and project permissions, confirms the topic belongs to the test-case
 * category, and only then calls a private helper. The helpers create, reset, reorder, clone or
 * delete steps through the script service. Every step added to a script is mirrored into each test
 * run that contains the test case as a step with status NOT RUN. Attachment handling copies media
 * files between FTP folders and rewrites image paths inside the step text.
 */
package com.ralvetro.qacoverage.rest.topic.test.script;

import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.MoveTestScriptStepData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptImportStepData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptMediaData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptStepData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptTextPostData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * All endpoints are rooted at /topic-test-script and accept cross-origin requests from any origin
 * ("*").
 */
@RestController
@RequestMapping("/topic-test-script")
@CrossOrigin("*")
@Api("/topic-test-script")
public class TopicTestScriptController {

    /**
     * Supplies the license type and the machine id. Every endpoint uses them to work out the
     * category name a test-case topic must carry.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private TopicTestScriptService scriptService;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TestResultStatusService testResultStatusService;

    /**
     * Account name used to look up the ftp_host_url and ftp_folder_path system parameters.
     * Attachment paths always come from this account's settings, whichever account owns the topic.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Read only for the FTP host and base folder parameters when media files are copied.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Creates media records, copies and checks files on the FTP server, and opens and closes the
     * FTP client used by the attachment helpers.
     */
    @Autowired
    private MediaService mediaService;

    /**
     * Records topic field history; used here directly only when a step is deleted.
     */
    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Returns the topic's script through buildTopicTestScriptData. Reading is also allowed with
     * VIEW_TEST_CASE, which the write endpoints do not accept. A topic with no script yet gets an
     * empty TopicTestScriptData with status 200, not a 404.
     */
    @ApiOperation(value = "Get All topic test scripts by topic ")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getTopicTestScript(@PathVariable String id)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // The user is looked up by the username of the current security context. Every check below
        // relies on it.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Topic topic;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id. The catch below
            // turns that into 400 INVALID_DATA.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // checkUserAuthorization returns a ready-made error response when the user lacks
            // account access or all of the listed permissions, and null when access is granted.
            // That null-means-allowed convention is why only a non-null result is returned early.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "VIEW_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // The expected category starts as the plain TEST_CASE enum name.
            String tcCat = TopicCategories.TEST_CASE.name();
            // Under an ON_PREMISE license the comparison value becomes sha1Encode of the name
            // keyed with the original machine id. The topic's category name must then equal that
            // encoded form instead of the plain name.
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // The comparison ignores case, so a category named test_case matches TEST_CASE in the
            // plain case.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // Reached for any IllegalArgumentException raised in the block, including a malformed
            // path id.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // all good : let's get topic test script by topic
        TopicTestScriptData returnedData = buildTopicTestScriptData(scriptService.getTestScriptByTopic(topic));
        // The null check for a missing script lives in buildTopicTestScriptData, so this line
        // needs none.
        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Creates or overwrites a ONE_RICH_STEP script with a single step holding rich text and an
     * expected result. The response carries the script id, not the step id.
     */
    @ApiOperation(value = "Save a one rich step script")
    @PutMapping(value = "/{id}/one-rich-step", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity saveOneRichStepTestScript(@PathVariable String id,
            @RequestBody TopicTestScriptTextPostData testScriptData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // Resolved before the body check, so an invalid body still costs one user lookup.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Unlike the plain-text and Gherkin endpoints, an expected result is required here. Either
        // field being null gives 400 before any topic lookup.
        if (testScriptData.getScriptText() == null || testScriptData.getExpectedResult() == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Declared outside the try block so the topic is still in scope for the save after
        // validation.
        Topic topic;
        try {
            // A malformed id raises IllegalArgumentException and ends in 400 INVALID_DATA.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Writing accepts MANAGE_TEST_CASE or EDIT_TEST_CASE_UNDER_TEST_RUN; VIEW_TEST_CASE
            // alone is not enough.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // A non-null value is a denial response built by the utility and is passed back
            // unchanged.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Same category check as the read endpoint, including the on-premise encoded form.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Only test-case topics can hold scripts; any other category gives 400
            // WRONG_TOPIC_TYPE_CATEGORY_USED.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // Maps the UUID parse failure to 400.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Always position 1, since this script type keeps a single step. saveTopicTestScriptStep
        // either edits the existing first step or resets the script when its type differs.
        TopicTestScriptStep newStep = saveTopicTestScriptStep(connectedUser, topic, null, testScriptData,
                TopicTestScripts.ONE_RICH_STEP.name(), 1);

        // let's create test case step for all test runs (if any)
        for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
            // TODO: NOT RUN and EN should be global
            testRunTestCase.getTestRunTestCaseSteps()
                    .add(new TestRunTestCaseStep(
                            testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", topic.getAccount()),
                            testRunTestCase, newStep, ""));
            // Saved once per test run after its new step is appended, so every run gains one NOT
            // RUN entry for the new step. Editing an existing rich step therefore still adds
            // another entry per run.
            testRunTestCaseService.save(testRunTestCase);
        }
        // The response is a plain map so the client gets only the script id.
        Map<String, String> returnedData = new HashMap<>();
        // newStep.getTopicTestScript() is the script the step was saved into, which may be a
        // freshly created or reset script.
        returnedData.put("scriptId", newStep.getTopicTestScript().getId().toString());
        return new ResponseEntity<>(returnedData, HttpStatus.OK);

    }

    /**
     * Same flow as the rich-step endpoint but stores plain text only. saveTopicTestScriptStep
     * stores an empty expected result for new plain-text steps.
     */
    @ApiOperation("Save a plain text script")
    @PutMapping(value = "/{id}/plain-text", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity savePlainTextTestScript(@PathVariable String id,
            @RequestBody TopicTestScriptTextPostData testScriptData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // The user is resolved before validation, as in the other endpoints.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Only scriptText is required; a null body field gives 400 INVALID_DATA.
        if (testScriptData.getScriptText() == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Kept outside the try block so later steps can use the loaded topic.
        Topic topic;
        try {
            // Parse failures of the path id go to the IllegalArgumentException handler.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Same write permission set as the other edit endpoints.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // The authorization helper's response is returned as-is.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Recomputed per request because it depends on the current license configuration.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Rejects topics whose category is not the (possibly encoded) test-case name.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // 400 for malformed ids.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Plain-text scripts always hold their only step at order 1.
        TopicTestScriptStep newStep = saveTopicTestScriptStep(connectedUser, topic, null, testScriptData,
                TopicTestScripts.PLAIN_TEXT.name(), 1);

        // let's create test case step for all test runs (if any)
        for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
            // TODO: NOT RUN and EN should be global
            testRunTestCase.getTestRunTestCaseSteps()
                    .add(new TestRunTestCaseStep(
                            testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", topic.getAccount()),
                            testRunTestCase, newStep, ""));
            // Persists each run with its appended NOT RUN step for the new or edited plain-text
            // step.
            testRunTestCaseService.save(testRunTestCase);
        }
        // Response body holds only the scriptId key.
        Map<String, String> returnedData = new HashMap<>();
        // Id of the script the step ended up in after any reset.
        returnedData.put("scriptId", newStep.getTopicTestScript().getId().toString());
        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Saves a GHERKIN script as a single step holding the Gherkin text. Unlike the other two text
     * endpoints it answers with a TEST_SCRIPT_SAVED message rather than the script id.
     */
    @ApiOperation("Save a gherkin script")
    @PutMapping(value = "/{id}/gherkin", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity saveGherkinTestScript(@PathVariable String id,
            @RequestBody TopicTestScriptTextPostData testScriptData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // Connected user, needed for authorization and history.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // A Gherkin script needs only scriptText; expectedResult is ignored.
        if (testScriptData.getScriptText() == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Declared here so the save after the try block can use it.
        Topic topic;
        try {
            // Malformed ids surface as IllegalArgumentException and become 400.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Same permission list as the other script writers.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Non-null means access was refused.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Expected category name, encoded below for on-premise licenses.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Non-test-case topics cannot hold a Gherkin script.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // INVALID_DATA for an unparsable id.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Position 1, because saveTopicTestScriptStep edits step 0 when the script is already
        // GHERKIN.
        TopicTestScriptStep newStep = saveTopicTestScriptStep(connectedUser, topic, null, testScriptData,
                TopicTestScripts.GHERKIN.name(), 1);

        // let's create test case step for all test runs (if any)
        for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
            // TODO: NOT RUN and EN should be global
            testRunTestCase.getTestRunTestCaseSteps()
                    .add(new TestRunTestCaseStep(
                            testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", topic.getAccount()),
                            testRunTestCase, newStep, ""));
            // Each test run containing this test case gets one more NOT RUN step.
            testRunTestCaseService.save(testRunTestCase);
        }
        // Gherkin saves return a message body instead of the scriptId map.
        return new ResponseEntity<>(
                new MessageResponseData(TopicTestScriptControllerResponseMessages.TEST_SCRIPT_SAVED.name()),
                HttpStatus.OK);

    }

    /**
     * Adds one step to a STEP_BY_STEP script, either at the end or right after a given step, then
     * returns the whole rebuilt script. If the topic held another script type,
     * saveTopicTestScriptStep resets it first.
     */
    @ApiOperation("Add new test script step")
    @PostMapping(value = "/{id}/step", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addTestScriptStep(@PathVariable String id,
            @RequestBody TopicTestScriptStepData testScriptStepData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Holds saveNewStep's result, where null means the step was added.
        ResponseEntity saveNewStepResponse;

        // User resolved up front for authorization and history.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Needed after the try block to rebuild the script response.
        Topic topic;
        try {
            // A malformed id throws IllegalArgumentException and is reported as 400.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Writers need MANAGE_TEST_CASE or EDIT_TEST_CASE_UNDER_TEST_RUN.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Return the denial built by the utility.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Test-case category, encoded when running on premise.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Steps can only be added to test-case topics.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // Called inside the try block so a malformed "after" UUID inside saveNewStep is also
            // caught as 400 INVALID_DATA.
            saveNewStepResponse = saveNewStep(connectedUser, testScriptStepData, topic);
            // A non-null result is a validation or lookup error produced by saveNewStep.
            if (saveNewStepResponse != null) {
                return saveNewStepResponse;
            }
        } catch (IllegalArgumentException exception) {
            // Covers both the path id and the "after" step id failing to parse.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Reloads the script so the response reflects the new step orders.
        return new ResponseEntity<>(buildTopicTestScriptData(scriptService.getTestScriptByTopic(topic)), HttpStatus.OK);
    }

    /**
     * Copies steps from other topics into this topic's script. It requires MANAGE_TEST_CASE only,
     * which is narrower than the other write endpoints. On success it returns the rebuilt script.
     */
    @ApiOperation("Import test script steps")
    @PostMapping(value = "/{id}/import", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity importTestScript(@PathVariable String id,
            @RequestBody TopicTestScriptImportStepData topicTestScriptImportStepData)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        // User needed for the account checks on each imported step.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Kept for the response after the try block.
        Topic topic;
        try {
            // Malformed id leads to the 400 handler below.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Only MANAGE_TEST_CASE is accepted for imports.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE"));
            // Denial response from the utility.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Expected test-case category name.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Only test-case topics can receive imported steps.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // Validates and performs the import. UUID parse errors on step ids and an unknown
            // script type raised inside also fall into the catch below.
            ResponseEntity importStepResponse = checkAndImportTestSteps(topicTestScriptImportStepData, topic,
                    connectedUser);
            // null from the helper means the import finished; anything else is an error to return.
            if (importStepResponse != null) {
                return importStepResponse;
            }
        } catch (IllegalArgumentException exception) {
            // Handles bad UUIDs and script type names that TopicTestScripts.valueOf does not know.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // all good : let's return the updated test script
        return new ResponseEntity<>(buildTopicTestScriptData(scriptService.getTestScriptByTopic(topic)), HttpStatus.OK);
    }

    /**
     * Loads every requested source step and checks it exists, belongs to the user's account and
     * has the requested script type. Only after all steps pass does it import. The first failing
     * step stops the whole request, so nothing is imported on error. Returns null on success.
     */
    private ResponseEntity checkAndImportTestSteps(TopicTestScriptImportStepData topicTestScriptImportStepData,
            Topic topic, User connectedUser) throws IOException {
        // A blank script type or an empty id list gives 400 before any lookup.
        if (QacoverageUtils.isNullOrEmpty(topicTestScriptImportStepData.getScriptType())
                || topicTestScriptImportStepData.getStepIds().isEmpty()) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // Collected first so the import only starts once every id has been validated.
        List<TopicTestScriptStep> stepsToImport = new ArrayList<>();
        for (String topicTestScriptStepId : topicTestScriptImportStepData.getStepIds()) {
            // UUID.fromString may throw here; the exception reaches importTestScript's caller and
            // becomes 400.
            TopicTestScriptStep step = scriptService.getTestScriptStep(UUID.fromString(topicTestScriptStepId));
            // Any unknown id stops the import with 404.
            if (step == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.NOT_FOUND);
            }
            // Super administrators may import from any account; everyone else only from steps
            // whose topic belongs to their own account.
            if (!connectedUser.isSuperAdministrator()
                    && !step.getTopic().getAccount().isEqualTo(connectedUser.getAccount())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // The source script's type must match the requested type ignoring case. With "gherkin"
            // in lower case this passes, but TopicTestScripts.valueOf later throws and the request
            // ends in 400.
            if (!step.getTopicTestScript().getScriptType()
                    .equalsIgnoreCase(topicTestScriptImportStepData.getScriptType())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.STEP_SCRIPT_TYPE_NOT_MATCHING
                                .name()),
                        HttpStatus.BAD_REQUEST);
            }
            // Order of the list follows the order of the ids in the request, which sets the order
            // of imported steps.
            stepsToImport.add(step);
        }
        // Single-step types accept exactly one source step. For example, two ids with type
        // PLAIN_TEXT give 400 ONE_STEP_ACCEPTED, while two ids with STEP_BY_STEP are allowed. The
        // comparison ignores case.
        if (stepsToImport.size() > 1
                && !topicTestScriptImportStepData.getScriptType().equalsIgnoreCase(TopicTestScripts.STEP_BY_STEP.name()))
            return new ResponseEntity<>(
                    new MessageResponseData(
                            TopicTestScriptControllerResponseMessages.ONE_STEP_ACCEPTED.name()),
                    HttpStatus.BAD_REQUEST);
        // Performs the type-specific import using the validated steps.
        importTestScript(stepsToImport, topicTestScriptImportStepData.getScriptType(), topic, connectedUser);
        // null signals success to the calling endpoint.
        return null;
    }

    /**
     * Validates the step body, places the new step at the end or after a given step, and mirrors
     * it into all test runs. Returns null on success or an error response.
     */
    private ResponseEntity saveNewStep(User connectedUser, TopicTestScriptStepData testScriptStepData, Topic topic) {
        // All four fields must be present, even though only description, data and expected result
        // are stored. A missing "after" value is rejected here.
        if (testScriptStepData.getData() == null || testScriptStepData.getDescription() == null
                || testScriptStepData.getAfter() == null || testScriptStepData.getExpectedResult() == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // all good : let's add new step
        TopicTestScriptStep newStep;
        // "last", in any case, appends. For example, with the highest order at 4 the new step gets
        // order 5, and on an empty script it gets whatever the service's last order plus one
        // gives.
        if (testScriptStepData.getAfter().equalsIgnoreCase("last")) {
            newStep = saveTopicTestScriptStep(
                    connectedUser,
                    topic,
                    testScriptStepData,
                    null,
                    TopicTestScripts.STEP_BY_STEP.name(),
                    scriptService.getLastStepOrderByTopic(topic) + 1);
        } else {
            // Any other value must be a step UUID; a malformed one throws IllegalArgumentException
            // into the endpoint's catch.
            TopicTestScriptStep afterStep = scriptService
                    .getTestScriptStep(UUID.fromString(testScriptStepData.getAfter()));
            // An unknown anchor step gives 404.
            if (afterStep == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // The anchor must belong to the same topic, compared by id.
            if (!afterStep.getTopic().getId().equals(topic.getId())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_SCRIPT_MISMATCH
                                .name()),
                        HttpStatus.BAD_REQUEST);
            }
            // Shifts every step after the anchor up by one first, so the slot anchor+1 is free.
            // For example, inserting after order 2 in [1,2,3] moves 3 to 4 and the new step takes
            // 3.
            reorderTopicTestStepAfterClone(afterStep);
            // Position is the anchor's order plus one, matching the gap opened above.
            newStep = saveTopicTestScriptStep(connectedUser, topic, testScriptStepData, null,
                    TopicTestScripts.STEP_BY_STEP.name(), afterStep.getOrder() + 1);
        }

        // let's create test case step for all test runs (if any)
        for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
            // TODO: NOT RUN and EN should be global
            testRunTestCase.getTestRunTestCaseSteps()
                    .add(new TestRunTestCaseStep(
                            testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", topic.getAccount()),
                            testRunTestCase, newStep, ""));
            // Each run gets a NOT RUN entry for the newly inserted step.
            testRunTestCaseService.save(testRunTestCase);
        }
        // null tells addTestScriptStep the step was added.
        return null;
    }

    /**
     * Updates description, data and expected result of an existing step. The step id comes from
     * the request body rather than the path.
     */
    @ApiOperation(value = "Edit Test script Step")
    @PatchMapping(value = "/step", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editTestScriptStep(@RequestBody TopicTestScriptStepData testScriptStepData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // User for authorization and edit history.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Declared outside the try block for the patch after validation.
        TopicTestScriptStep step;
        try {
            // A missing or malformed id in the body raises IllegalArgumentException and becomes
            // 400.
            step = scriptService.getTestScriptStep(UUID.fromString(testScriptStepData.getId()));
            if (step == null) {
                // An unknown step gives 404.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.NOT_FOUND);
            }
            // Authorization is checked against the topic that owns the step.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    step.getTopic().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(step.getTopic().getProject().getId(),
                            connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Return the utility's denial.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Category check runs on the step's topic.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Only steps of test-case topics can be edited here.
            if (!tcCat.equalsIgnoreCase(step.getTopic().getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            // Malformed step id.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // all good : let's update test script step
        patchTopicTestScriptStep(step, testScriptStepData, connectedUser);

        // Only a message is returned, not the updated step.
        return new ResponseEntity<>(
                new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Moves a step within its script, either to the first position or right after another step.
     * Only order values change; step content is untouched.
     */
    @ApiOperation(value = "/step/move")
    @PatchMapping(value = "/{stepId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity moveTestScriptStep(@PathVariable String stepId,
            @RequestBody MoveTestScriptStepData moveTestScriptStepData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // User for permission checks.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Step being moved.
        TopicTestScriptStep step;
        try {
            // Malformed path ids end in 400.
            step = scriptService.getTestScriptStep(UUID.fromString(stepId));
            if (step == null) {
                // Unknown step gives 404.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.NOT_FOUND);
            }
            // Permissions are taken from the step's topic and project.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    step.getTopic().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(step.getTopic().getProject().getId(),
                            connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Denial from the authorization helper.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Expected test-case category name.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Moving is only allowed on test-case topics.
            if (!tcCat.equalsIgnoreCase(step.getTopic().getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);

            }
            // update order only
            if (moveTestScriptStepData.getAfter().equalsIgnoreCase("first")) {
                // "first", in any case, shifts the earlier steps down and puts this step at order
                // 1.
                reorderTopicTestStepAfterMoveToFirst(step);
            } else {
                // Otherwise "after" must be a step id; a malformed one falls into the
                // IllegalArgumentException handler.
                TopicTestScriptStep afterStep = scriptService
                        .getTestScriptStep(UUID.fromString(moveTestScriptStepData.getAfter()));
                // reorderSteps validates the anchor and picks the move direction.
                ResponseEntity reorderStepsResponse = reorderSteps(afterStep, step);
                // A non-null result is a validation error from reorderSteps.
                if (reorderStepsResponse != null) {
                    return reorderStepsResponse;
                }

            }
        } catch (IllegalArgumentException exception) {
            // Covers malformed step ids in the path or body.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // all good : test script step moved
        return new ResponseEntity<>(
                new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_MOVED.name()),
                HttpStatus.OK);

    }

    /**
     * Validates the anchor step and then shifts steps toward it. The choice of direction depends
     * on whether the moved step currently sits before or after the anchor. Returns null when the
     * reorder was done.
     */
    private ResponseEntity reorderSteps(TopicTestScriptStep afterStep, TopicTestScriptStep step) {
        // A missing anchor gives 404.
        if (afterStep == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND.name()),
                    HttpStatus.NOT_FOUND);
        }
        // Both steps must belong to the same script, compared with isEqualTo.
        if (!afterStep.getTopicTestScript().isEqualTo(step.getTopicTestScript())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_SCRIPT_MISMATCH
                            .name()),
                    HttpStatus.BAD_REQUEST);
        }
        // if the steps are in order, no need to update
        if (afterStep.getOrder() + 1 == step.getOrder()) {
            // The step already sits directly after the anchor. For example, anchor 2 with step 3
            // gives 400 INVALID_TEST_STEP_POSITION and nothing is saved.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_TEST_STEP_POSITION
                            .name()),
                    HttpStatus.BAD_REQUEST);
        }
        // A smaller order means the step lies above the anchor and must move down. For example,
        // step 1 after anchor 3 moves down; step 4 after anchor 1 moves up.
        if (step.getOrder() < afterStep.getOrder()) {
            // move down
            reorderTopicTestStepMoveDown(step, afterStep);
        } else {
            // move up
            reorderTopicTestStepMoveUp(step, afterStep);
        }
        // null reports a completed move to the endpoint.
        return null;
    }

    /**
     * Duplicates a step directly below the original and returns the copy's id, texts and order.
     */
    @ApiOperation(value = "Clone test script step")
    @PostMapping(value = "/step/clone/{stepId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity cloneTestScriptStep(@PathVariable String stepId)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // User for authorization and the clone history entry.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Step to clone.
        TopicTestScriptStep step;
        try {
            // Malformed ids become 400.
            step = scriptService.getTestScriptStep(UUID.fromString(stepId));
            if (step == null) {
                // Unknown step gives 404.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.NOT_FOUND);
            }
            // Permission check against the step's topic.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    step.getTopic().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(step.getTopic().getProject().getId(),
                            connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Return the denial response.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Expected test-case category name.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Only steps of test-case topics can be cloned.
            if (!tcCat.equalsIgnoreCase(step.getTopic().getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // Malformed step id.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // all good : let's clone test script step
        TopicTestScriptStep newStep = cloneTopicTestScriptStep(step, connectedUser);

        // The id is read from the object passed to the save call inside cloneTopicTestScriptStep.
        return new ResponseEntity<>(
                new TopicTestScriptStepData(newStep.getId().toString(), newStep.getDescription(), newStep.getData(),
                        newStep.getExpectedResult(), newStep.getOrder()),
                HttpStatus.OK);
    }

    /**
     * Removes a step: first its test-run entries, then the gap in the order sequence, then a
     * history entry, and finally the step itself.
     */
    @ApiOperation("Delete test script step")
    @DeleteMapping(value = "/step/{stepId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteTestScriptStep(@PathVariable String stepId)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

        // User recorded in the delete history entry.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            // The UUID parse can throw, which is handled below as 400.
            TopicTestScriptStep step = scriptService.getTestScriptStep(UUID.fromString(stepId));
            if (step == null) {
                // Unknown step gives 404.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.NOT_FOUND);
            }
            // Permission check against the owning topic.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    step.getTopic().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(step.getTopic().getProject().getId(),
                            connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Return the utility's denial.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Expected test-case category name.
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
            }
            // Only test-case topic steps can be deleted here.
            if (!tcCat.equalsIgnoreCase(step.getTopic().getTopicCategory().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // let's remove trTcSteps attached
            List<TestRunTestCaseStep> trTcSteps = testRunTestCaseService.getAllTestRunTestCaseStepsByTestCaseStep(step);
            // Test-run steps are removed before the script step, since they point to it.
            if (!trTcSteps.isEmpty()) {
                trTcSteps.forEach(st -> testRunTestCaseService.deleteTestRunTestCaseStep(st));
            }
            // all good : let's delete test script step

            // re-order steps
            reorderTopicTestScriptStepAfterDelete(step);

            // The history value records the deleted step's order as text, for example "3". It is
            // read before the step is deleted.
            TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue(step.getOrder() + "");
            // History is tied to the step's topic with action TEST_STEP_DELETE.
            TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, step.getTopic(),
                    TopicFieldHistoryActions.TEST_STEP_DELETE.name(), Collections.singletonList(histo));
            // History is saved before the step delete call.
            topicFieldHistoryService.save(histoField);
            // Done last, after reordering and history; a constraint failure here is mapped below.
            scriptService.deleteTestScriptStep(step);
        } catch (IllegalArgumentException exception) {
            // Malformed step id.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        } catch (DataIntegrityViolationException e) {
            // A DataIntegrityViolationException, raised when stored rows still reference the step,
            // is answered with 401 TEST_CASE_STEP_USED.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicControllerResponseMessages.TEST_CASE_STEP_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // Success message only.
        return new ResponseEntity<>(
                new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Moves uploaded media from the project's temporary folder into the topic's attachment folder.
     * It then rewrites the image paths in the named step texts and returns the text fields of the
     * last replacement.
     */
    @ApiOperation(value = "Update TopicTestScriptStep attachment by id and media ids")
    @PatchMapping(value = "/topic/{id}/attachments", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity updateStepAttachmentsById(@PathVariable String id,
            @RequestBody List<TopicTestScriptMediaData> topicTestScriptMediaData)
            throws IOException {
        // User for the account checks and attachment ownership.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Starts empty; stays empty if no media is processed.
        HashMap<String, String> result = new HashMap<>();
        try {
            // Malformed topic ids become 400.
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                // This endpoint uses TopicControllerResponseMessages rather than the script
                // messages.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }

            // Besides the shared authorization below, the topic's project account must match the
            // user's account unless the user is a super administrator.
            if (!connectedUser.isSuperAdministrator()
                    && !topic.getProject().getAccount().isEqualTo(connectedUser.getAccount())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // Standard permission check for script writers.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    topic.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_TEST_CASE", "EDIT_TEST_CASE_UNDER_TEST_RUN"));
            // Return the denial response.
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Attachments need an existing script to place the paths in.
            TopicTestScript testScript = scriptService.getTestScriptByTopic(topic);
            if (testScript == null) {
                // A missing script is answered with 401 and a step-not-found message.
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_TEST_STEP_NOT_FOUND
                                .name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // all good : let's update topic test script step attachment
            result = patchTopicMedia(topicTestScriptMediaData, testScript, connectedUser);
        } catch (IllegalArgumentException exception) {
            // Malformed ids, including media ids parsed inside patchTopicMedia, end here.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Returns the map of replaced field values from the last media item processed.
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * Writes the validated source steps into this topic according to the script type. The
     * single-step types keep only the first source step. STEP_BY_STEP appends every source step
     * after the current last step. Media referenced in the copied text is then copied over and
     * relinked, except for GHERKIN.
     */
    private void importTestScript(List<TopicTestScriptStep> stepsToImport, String scriptType, Topic topic,
            User connectedUser) throws IOException {
        // valueOf is case-sensitive and throws IllegalArgumentException for names it does not
        // know; the endpoint maps that to 400.
        switch (TopicTestScripts.valueOf(scriptType)) {
            // Gherkin text is copied into step 1, and no media is copied for this type.
            case GHERKIN:
                // We keep only one step
                TopicTestScriptStep newGherkinStep = saveTopicTestScriptStep(connectedUser, topic, null,
                        new TopicTestScriptTextPostData(stepsToImport.get(0).getGherkinText()),
                        TopicTestScripts.GHERKIN.name(), 1);
                // let's create test case step for all test runs (if any)
                for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
                    // TODO: NOT RUN and EN should be global
                    testRunTestCase.getTestRunTestCaseSteps()
                            .add(new TestRunTestCaseStep(testResultStatusService.getDefaultByTitleAndAccount("NOT RUN",
                                    "EN",
                                    topic.getAccount()), testRunTestCase, newGherkinStep, ""));
                    // Each test run gets a NOT RUN entry for the imported Gherkin step.
                    testRunTestCaseService.save(testRunTestCase);
                }
                // No media parsing for Gherkin.
                break;
            // Copies the first source step's rich text and expected result into step 1.
            case ONE_RICH_STEP:
                // We keep only one step
                TopicTestScriptStep newRichStep = saveTopicTestScriptStep(connectedUser, topic, null,
                        new TopicTestScriptTextPostData(stepsToImport.get(0).getPlainText(),
                                stepsToImport.get(0).getExpectedResult()),
                        TopicTestScripts.ONE_RICH_STEP.name(), 1);
                // let's create test case step for all test runs (if any)
                for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
                    // TODO: NOT RUN and EN should be global
                    testRunTestCase.getTestRunTestCaseSteps()
                            .add(new TestRunTestCaseStep(testResultStatusService.getDefaultByTitleAndAccount("NOT RUN",
                                    "EN",
                                    topic.getAccount()), testRunTestCase, newRichStep, ""));
                    // Each run gets a NOT RUN entry for the imported rich step.
                    testRunTestCaseService.save(testRunTestCase);
                }
                // Images are copied from the source step's topic folder, so links point at this
                // topic's own copies.
                parseAttachedMediaToSteps(newRichStep, TopicTestScripts.ONE_RICH_STEP.name(),
                        stepsToImport.get(0).getTopic(),
                        connectedUser);
                // End of the rich-step import.
                break;
            // Copies only the first source step's plain text; the expected result is not carried
            // over.
            case PLAIN_TEXT:
                // We keep only one step
                TopicTestScriptStep newPlainStep = saveTopicTestScriptStep(connectedUser, topic, null,
                        new TopicTestScriptTextPostData(stepsToImport.get(0).getPlainText()),
                        TopicTestScripts.PLAIN_TEXT.name(), 1);

                // let's create test case step for all test runs (if any)
                for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
                    // TODO: NOT RUN and EN should be global
                    testRunTestCase.getTestRunTestCaseSteps()
                            .add(new TestRunTestCaseStep(testResultStatusService.getDefaultByTitleAndAccount("NOT RUN",
                                    "EN",
                                    topic.getAccount()), testRunTestCase, newPlainStep, ""));
                    // Mirrors the imported plain-text step into each test run.
                    testRunTestCaseService.save(testRunTestCase);
                }
                // Copies the image referenced in the plain text from the source topic.
                parseAttachedMediaToSteps(newPlainStep, TopicTestScripts.PLAIN_TEXT.name(),
                        stepsToImport.get(0).getTopic(),
                        connectedUser);
                // End of the plain-text import.
                break;
            // Several steps may be imported; they are appended in request order after the existing
            // ones.
            case STEP_BY_STEP:
                // Step by step allows multiple import
                TopicTestScript testScript = scriptService.getTestScriptByTopic(topic);
                // A topic without a script gets a new one, with a history entry going from "" to
                // the new type.
                if (testScript == null) {
                    TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("",
                            scriptType);
                    TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, topic,
                            TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));
                    testScript = scriptService.saveTestScript(histoField, new TopicTestScript(scriptType, topic));
                } else {
                    // An existing script of another type is replaced, which drops its steps and
                    // their test-run entries.
                    if (!testScript.getScriptType().equalsIgnoreCase(TopicTestScripts.STEP_BY_STEP.name())) {
                        // Reset test script as script type has changed
                        testScript = resetTestScript(connectedUser, testScript, scriptType);
                    }
                }
                // Numbering continues from the current last order. For example, last order 3 with
                // two imported steps gives orders 4 and 5.
                int startingOrder = scriptService.getLastStepOrderByTopic(topic);
                for (TopicTestScriptStep topicTestScriptStep : stepsToImport) {
                    // The new step copies description, data and expected result. Its order is one
                    // past the running counter.
                    TopicTestScriptStep newStep = new TopicTestScriptStep(
                            topicTestScriptStep.getDescription(),
                            topicTestScriptStep.getData(),
                            topicTestScriptStep.getExpectedResult(),
                            startingOrder + 1,
                            testScript);
                    // Each imported step is logged as a step addition.
                    String historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                    // The saved instance is kept so the test-run steps and the media copy refer to
                    // the persisted step.
                    newStep = scriptService.saveTestScriptStep(connectedUser, newStep, historyStepAction);
                    // let's create test case step for all test runs (if any)
                    for (TestRunTestCase testRunTestCase : testRunTestCaseService.getTestRunTestCasesByTestCase(topic)) {
                        // TODO: NOT RUN and EN should be global
                        testRunTestCase.getTestRunTestCaseSteps()
                                .add(new TestRunTestCaseStep(
                                        testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN",
                                                topic.getAccount()),
                                        testRunTestCase, newStep, ""));
                        // Each run is saved after gaining the new NOT RUN step.
                        testRunTestCaseService.save(testRunTestCase);
                    }
                    // Advances the counter so the next imported step goes one position further.
                    startingOrder++;
                    // Images are taken from each source step's own topic, since imported steps may
                    // come from different topics.
                    parseAttachedMediaToSteps(newStep, TopicTestScripts.STEP_BY_STEP.name(),
                            topicTestScriptStep.getTopic(),
                            connectedUser);
                }
                break;
            // Unreachable in practice, because valueOf above either returns one of the four types
            // or throws.
            default:
                break;
        }
    }

    /**
     * Collects media ids from the image src attributes in the step's text fields, chosen by script
     * type, then hands them to the copy routine. Null fields are treated as empty text.
     */
    private void parseAttachedMediaToSteps(TopicTestScriptStep step, String scriptType, Topic topicSource,
            User connectedUser) throws IOException {
        // At most one id per scanned field, since getMediaFromImageUrl takes only the first match.
        List<String> mediaIds = new ArrayList<>();
        // valueOf is case-sensitive; callers pass enum names from TopicTestScripts.
        switch (TopicTestScripts.valueOf(scriptType)) {
            case ONE_RICH_STEP:

                // Rich steps are scanned in both the text and the expected result.
                mediaIds.addAll(getMediaFromImageUrl(step.getPlainText() != null ? step.getPlainText() : ""));
                mediaIds.addAll(
                        getMediaFromImageUrl(step.getExpectedResult() != null ? step.getExpectedResult() : ""));
                break;
            case PLAIN_TEXT:
                // Plain-text steps are scanned only in their text.
                mediaIds.addAll(getMediaFromImageUrl(step.getPlainText() != null ? step.getPlainText() : ""));

                break;
            case STEP_BY_STEP:

                // Step-by-step steps are scanned in description, data and expected result, so up
                // to three ids.
                mediaIds.addAll(getMediaFromImageUrl(step.getDescription() != null ? step.getDescription() : ""));
                mediaIds.addAll(getMediaFromImageUrl(step.getData() != null ? step.getData() : ""));
                mediaIds.addAll(
                        getMediaFromImageUrl(step.getExpectedResult() != null ? step.getExpectedResult() : ""));
                break;
            default:
                break;
        }

        // Runs even with an empty list; the copy routine then only opens and closes the FTP
        // client.
        copyImagesForImportedSteps(step, scriptType, mediaIds, topicSource, connectedUser);
    }

    /**
     * Copies each referenced media file from the source topic's folder into the target step's
     * topic folder on FTP. It registers each copy as a topic attachment and rewrites the image
     * URLs in the step text. Ids that cannot be parsed or do not resolve to media are skipped.
     */
    private void copyImagesForImportedSteps(TopicTestScriptStep step, String scriptType, List<String> mediaIds,
            Topic topicSource,
            User connectedUser) throws IOException {
        // Host prefix used to build the absolute image URLs that appear in step text.
        String host = systemParameterService
                .getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // Target folder pattern: <ftp_folder_path>/attachments/<account id>/topic/<topic id>,
        // built from the topic the step now belongs to.
        String workingDirTarget = systemParameterService
                .getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/"
                + step.getTopic().getAccount().getId().toString() + "/topic/" + step.getTopic().getId().toString();
        // The source folder uses the account of the source topic's project, not the topic's own
        // account field.
        String workingDirSource = systemParameterService
                .getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/"
                + topicSource.getProject().getAccount().getId().toString() + "/topic/"
                + topicSource.getId().toString();
        // Opened once for the whole loop and closed after it.
        FTPClient ftpClient = mediaService.connectFtpClient();

        for (String mediaId : mediaIds) {
            Media media;
            // Text that is not a UUID, such as an external image name, is skipped silently.
            try {
                media = mediaService.getById(UUID.fromString(mediaId));
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Ids with no stored media record are skipped.
            if (media == null) {
                continue;
            }

            // This must equal the URL used in the step text, because
            // replaceTestScriptValueMediaPath replaces exactly this string.
            String mediaSourcePath = host + "/" + workingDirSource + "/" + mediaId + media.getExtension();
            // The File is used only for its name and length. The FTP copy itself uses the relative
            // source path passed as the third argument.
            Media newMedia = createAndUploadMedia(
                    workingDirTarget,
                    new File(mediaSourcePath),
                    workingDirSource + "/" + media.getId().toString() + media.getExtension(),
                    MediaTypes.TOPIC_ATTACHMENT);
            // null means the FTP copy failed and the new media record was already deleted.
            if (newMedia != null) {
                // Reloaded so id and extension come from the stored record.
                Media createdMedia = mediaService.getById(newMedia.getId());
                // Confirms the copied file exists at <target dir>/<new id><extension> before
                // linking it.
                boolean isUploaded = mediaService
                        .checkFileOnFTPServer(workingDirTarget + "/" + createdMedia.getId() + createdMedia.getExtension());
                // Adds the size to the source topic's account by dividing the byte count by
                // 1048576 (1024 × 1024), so 3145728 bytes add 3.0. This happens whether or not the
                // upload check below passes.
                topicSource.getAccount()
                        .incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
                // Only confirmed uploads become attachments and get their paths rewritten.
                if (isUploaded) {
                    topicService.addAttachment(createdMedia, step.getTopic(), connectedUser, false);
                    // Replaces the old source URL in the step text with the URL of the new copy.
                    replaceTestScriptValueMediaPath(step.getId(), step.getTopicTestScript(), createdMedia,
                            mediaSourcePath, workingDirTarget, host, connectedUser);
                }
            }
        }
        // Closes the FTP client opened before the loop.
        mediaService.disconnectFtpClient(ftpClient);
    }

    private List<String> getMediaFromImageUrl(String text) {
        List<String> returnedList = new ArrayList<>();
        // The lazy group stops at the first closing quote, so the match never runs into later
        // attributes.
        Pattern p = Pattern.compile("src=\"(.*?)\"");
        Matcher m = p.matcher(text);
        // A single find() means only the first image per text is returned.
        if (m.find()) {
            returnedList.add(m.group(1).substring(m.group(1).lastIndexOf("/") + 1, m.group(1).lastIndexOf(".")));
        }
        return returnedList;
    }

    /**
     * For each step entry, copies its media from the project's tmp-files folder into the topic
     * folder. It links each copy to the topic, rewrites the step text, updates the account's
     * attachment size, and removes the temporary file, project link and old media record. Returns
     * the field map of the last successful replacement.
     */
    private HashMap<String, String> patchTopicMedia(List<TopicTestScriptMediaData> topicTestScriptMediaData,
            TopicTestScript testScript, User connectedUser)
            throws IOException {
        // Host prefix for the URLs stored in step text.
        String host = systemParameterService
                .getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // Destination folder of the topic's attachments, under the topic's account.
        String workingDirTopic = systemParameterService
                .getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                + "/attachments/"
                + testScript.getTopic().getAccount().getId().toString()
                + "/topic/" + testScript.getTopic().getId().toString();
        // Temporary upload folder: <ftp_folder_path>/attachments/<project account
        // id>/project/<project id>/tmp-files.
        String workingDirProject = systemParameterService
                .getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                + "/attachments/"
                + testScript.getTopic().getProject().getAccount().getId().toString()
                + "/project/" + testScript.getTopic().getProject().getId().toString() + "/tmp-files";

        // Overwritten by each successful replacement, so only the last one reaches the caller.
        HashMap<String, String> newValue = new HashMap<>();

        // The client is passed to the temporary-file deletion and closed after all entries are
        // done.
        FTPClient ftpClient = mediaService.connectFtpClient();
        // Each entry names a step id and the media ids uploaded for it.
        for (TopicTestScriptMediaData topicPatchMedia : topicTestScriptMediaData) {
            for (String mediaId : topicPatchMedia.getMediaIds()) {
                // A malformed media id throws IllegalArgumentException and ends the request with
                // 400, after any earlier items were already moved.
                Media media = mediaService.getById(UUID.fromString(mediaId));
                // The exact URL of the temporary file; it must match the text in the step for the
                // replacement to happen.
                String mediaProjectPath = host + "/" + workingDirProject + "/" + media.getId().toString()
                        + media.getExtension();
                // A new media record and file are created in the topic folder from the temporary
                // file.
                Media newMedia = createAndUploadMedia(
                        workingDirTopic,
                        new File(mediaProjectPath),
                        workingDirProject + "/" + media.getId().toString() + media.getExtension(),
                        MediaTypes.TOPIC_ATTACHMENT);
                // null means the copy failed and its record was removed, so the original temporary
                // media is kept.
                if (newMedia != null) {
                    // Reload to read the stored id and extension.
                    Media createdMedia = mediaService.getById(newMedia.getId());
                    // Verifies the new file exists before anything is linked or deleted.
                    boolean isUploaded = mediaService
                            .checkFileOnFTPServer(workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                    if (isUploaded) {
                        // The copy becomes an attachment of the script's topic.
                        topicService.addAttachment(createdMedia, testScript.getTopic(), connectedUser, false);
                        // The step id from the request picks the step for STEP_BY_STEP scripts;
                        // other script types rewrite all their steps.
                        newValue = replaceTestScriptValueMediaPath(UUID.fromString(topicPatchMedia.getStepId()),
                                testScript,
                                createdMedia, mediaProjectPath, workingDirTopic, host, connectedUser);
                        // Size is counted only for confirmed uploads, in units of 1048576 bytes.
                        // For example, 524288 bytes add 0.5.
                        testScript.getTopic().getAccount()
                                .incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
                        // The temporary file is deleted only after the copy is confirmed.
                        mediaService.deleteFileOnFTP(ftpClient,
                                workingDirProject + "/" + media.getId() + media.getExtension());
                        // Removes the project's link to the temporary media before the media
                        // record itself is deleted.
                        projectService.deleteMediaProject(projectService.getProjectMediaByMediaId(media.getId()));
                        // Deleted last, after the file and the project link that reference it.
                        mediaService.deleteMedia(media.getId());
                    }
                }
            }
        }
        // Closes the client opened above.
        mediaService.disconnectFtpClient(ftpClient);
        // Empty when no upload was confirmed.
        return newValue;
    }

    /**
     * Replaces every occurrence of the old media URL with <host>/<topic dir>/<new id><extension>
     * in the step text, saves the step(s), and returns the new field values. STEP_BY_STEP scripts
     * change only the step with the given id. Other types change every step of the script.
     */
    private HashMap<String, String> replaceTestScriptValueMediaPath(UUID stepId, TopicTestScript testScript,
            Media createdMedia,
            String mediaProjectPath, String workingDirTopic, String host, User user) {
        HashMap<String, String> newValue = new HashMap<>();
        // The script's stored type name must be an exact enum name, otherwise valueOf throws.
        switch (TopicTestScripts.valueOf(testScript.getScriptType())) {
            // Only the step with the given id is rewritten.
            case STEP_BY_STEP:
                // The step id is not checked against the script here.
                TopicTestScriptStep step = scriptService.getTestScriptStep(stepId);

                // Null fields are stored back as "". For example, a step with no data ends up with
                // data "".
                String newDescValue = step.getDescription() != null
                        ? step.getDescription().replace(mediaProjectPath,
                                host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension())
                        : "";
                // Same replacement applied to the data field.
                String newData = step.getData() != null
                        ? step.getData().replace(mediaProjectPath,
                                host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension())
                        : "";
                // Same replacement applied to the expected result.
                String newExpResult = step.getExpectedResult() != null
                        ? step.getExpectedResult().replace(mediaProjectPath,
                                host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension())
                        : "";

                // Keys match the step-by-step fields of the client model.
                newValue.put("description", newDescValue);
                newValue.put("data", newData);
                newValue.put("expectedResult", newExpResult);

                // Writes the rewritten values back before saving.
                step.setData(newData);
                step.setDescription(newDescValue);
                step.setExpectedResult(newExpResult);
                // A null history action is passed for this rewrite.
                scriptService.saveTestScriptStep(user, step, null);
                break;
            default:
                // Covers GHERKIN, PLAIN_TEXT and ONE_RICH_STEP. Only plainText and expectedResult
                // are rewritten, so Gherkin text is left as it was.
                testScript.getTopicTestScriptSteps().forEach(testStep -> {
                    // Null plain text is left null rather than turned into "".
                    if (testStep.getPlainText() != null) {
                        testStep.setPlainText(testStep.getPlainText().replace(mediaProjectPath,
                                host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()));
                    }
                    // With several steps, later steps overwrite the map entry, so the last step's
                    // value is returned.
                    newValue.put("scriptText", testStep.getPlainText());
                    // Null expected results stay null.
                    if (testStep.getExpectedResult() != null) {
                        testStep.setExpectedResult(testStep.getExpectedResult().replace(mediaProjectPath,
                                host + "/" + workingDirTopic + "/" + createdMedia.getId()
                                        + createdMedia.getExtension()));
                    }
                    // The map holds the possibly null expected result of the last step.
                    newValue.put("expectedResult", testStep.getExpectedResult());
                    // Saved without a history action.
                    scriptService.saveTestScriptStep(user, testStep, null);
                });
                break;
        }
        return newValue;
    }

    /**
     * Creates a media record named after the file and copies the source FTP path into workingDir
     * under the new record's id. If the copy fails, it removes the record and returns null. The
     * record must exist first because the copy is keyed by its id.
     */
    private Media createAndUploadMedia(String workingDir, File file, String path, MediaTypes mediaType) {
        // The extension starts at the first '.', so "abc.tar.gz" gives ".tar.gz". A name without
        // '.' makes indexOf return -1, and substring then throws.
        String extension = file.getName().substring(file.getName().indexOf('.'));
        // The name is everything before the first '.', for example "abc".
        String fileName = file.getName().substring(0, file.getName().indexOf('.'));
        // Size is taken from File.length() of the local path.
        Media createdMedia = mediaService.createMedia(fileName, extension, mediaType,
                file.length());
        try {
            // The copy is named by the new media id and extension.
            mediaService.copyFileOnFTP(createdMedia.getId(), path, extension, workingDir, mediaType);
            return createdMedia;
        } catch (Exception e) {
            mediaService.deleteMedia(createdMedia.getId());
            return null;
        }
    }

    /**
     * Closes the gap left by a deleted step by moving every later step up one place. For example,
     * deleting order 2 from [1,2,3,4] turns 3 into 2 and 4 into 3.
     */
    private void reorderTopicTestScriptStepAfterDelete(TopicTestScriptStep step) {
        // The service decides which steps count as after the selected one.
        List<TopicTestScriptStep> nextSteps = scriptService.getTopicTestStepsAfterSelected(step);
        for (TopicTestScriptStep nextStep : nextSteps) {
            int oldOrder = nextStep.getOrder();
            nextStep.setOrder(oldOrder - 1);
            // Saved with a null user and no history action, so reorders create no user history
            // here.
            scriptService.saveTestScriptStep(null, nextStep, null);
        }
    }

    /**
     * Builds a copy of the step at order+1 in the same script. It shifts the later steps down to
     * free that slot, then saves the copy with a TEST_STEP_CLONE history entry. For example,
     * cloning step 2 of [1,2,3] moves 3 to 4 and the copy takes 3.
     */
    private TopicTestScriptStep cloneTopicTestScriptStep(TopicTestScriptStep step, User connectedUser) {
        // Create a new step copy
        TopicTestScriptStep newStep = new TopicTestScriptStep(step.getDescription(), step.getData(),
                step.getExpectedResult(), (step.getOrder() + 1), step.getTopicTestScript());
        // update after steps
        reorderTopicTestStepAfterClone(step);
        // Recorded as a clone rather than an add.
        String historyStepAction = TopicFieldHistoryActions.TEST_STEP_CLONE.name();
        // Saved after the shift so no two steps share the copy's order.
        scriptService.saveTestScriptStep(connectedUser, newStep, historyStepAction);
        // Returns the object passed to the save call, not the save call's return value.
        return newStep;
    }

    /**
     * Maps a stored script to the client model. The single-step types expose their first step's id
     * and text, and STEP_BY_STEP exposes the full ordered step list. A null script gives an empty
     * object.
     */
    private TopicTestScriptData buildTopicTestScriptData(TopicTestScript script) {
        // Stays empty when there is no script.
        TopicTestScriptData returnedData = new TopicTestScriptData();
        if (script != null) {
            // valueOf requires the stored type to be an exact enum name.
            switch (TopicTestScripts.valueOf(script.getScriptType())) {
                case GHERKIN:
                    // For single-step types, scriptId carries the first step's id, or null when
                    // the script has no steps.
                    returnedData.setScriptId(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getId)
                            .map(UUID::toString)
                            .findFirst()
                            .orElse(null));
                    // The Gherkin text of the first step, or null.
                    returnedData.setScriptText(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getGherkinText)
                            .findFirst()
                            .orElse(null));
                    // Echoes the stored type name.
                    returnedData.setScriptType(script.getScriptType());
                    break;
                // Rich steps also expose the expected result.
                case ONE_RICH_STEP:
                    // Id of the first step, or null for an empty script.
                    returnedData.setScriptId(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getId)
                            .map(UUID::toString)
                            .findFirst()
                            .orElse(null));
                    // Rich text of the first step.
                    returnedData.setScriptText(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getPlainText)
                            .findFirst()
                            .orElse(null));
                    // Expected result of the first step.
                    returnedData.setExpectedResult(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getExpectedResult)
                            .findFirst()
                            .orElse(null));
                    // Stored type name.
                    returnedData.setScriptType(script.getScriptType());
                    break;
                // Plain-text scripts expose only the text.
                case PLAIN_TEXT:
                    // Id of the first step, or null.
                    returnedData.setScriptId(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getId)
                            .map(UUID::toString)
                            .findFirst()
                            .orElse(null));
                    // Plain text of the first step.
                    returnedData.setScriptText(script.getTopicTestScriptSteps()
                            .stream()
                            .map(TopicTestScriptStep::getPlainText)
                            .findFirst()
                            .orElse(null));
                    // Stored type name.
                    returnedData.setScriptType(script.getScriptType());
                    break;
                // scriptText is "" and the steps come from the service query rather than the
                // script's own collection, so their order follows that query.
                case STEP_BY_STEP:
                    // Empty string instead of null for this type.
                    returnedData.setScriptText("");
                    // Type is set from the enum rather than the stored string.
                    returnedData.setScriptType(TopicTestScripts.STEP_BY_STEP.name());
                    // Filled with id, description, data, expected result and order for each step.
                    List<TopicTestScriptStepData> stepsData = new ArrayList<>();
                    scriptService.getTopicTestStepsByTestScript(script)
                            .stream()
                            .forEach(step -> stepsData.add(new TopicTestScriptStepData(step.getId().toString(),
                                    step.getDescription(), step.getData(), step.getExpectedResult(), step.getOrder())));
                    // The list may be empty when the script has no steps.
                    returnedData.setScriptSteps(stepsData);
                    break;
                // Not reached for a valid type; valueOf throws before that.
                default:
                    break;
            }
        }
        // Never null.
        return returnedData;
    }

    /**
     * Creates, edits or replaces the step for the given script type. The text types read
     * testScriptData and STEP_BY_STEP reads testScriptStepData, so the other argument may be null.
     * If the topic's script has a different type, it is reset and the step starts at order 1.
     */
    private TopicTestScriptStep saveTopicTestScriptStep(User connectedUser, Topic topic,
            TopicTestScriptStepData testScriptStepData, TopicTestScriptTextPostData testScriptData, String scriptType,
            int position) {
        // null when the topic has no script yet.
        TopicTestScript testScript = scriptService.getTestScriptByTopic(topic);
        TopicTestScriptStep testStep = null;
        // Stays "" only in the default branch.
        String historyStepAction = "";
        // Unknown names throw IllegalArgumentException.
        switch (TopicTestScripts.valueOf(scriptType)) {
            // Gherkin scripts hold one step.
            case GHERKIN:
                // First script for the topic: the history records the change from "" to the new
                // type.
                if (testScript == null) {
                    TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("",
                            scriptType);
                    TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, topic,
                            TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));
                    // The script must be saved before the step that references it.
                    testScript = scriptService.saveTestScript(histoField, new TopicTestScript(scriptType, topic));
                    // The new step uses the requested position, which all callers pass as 1.
                    testStep = new TopicTestScriptStep(position, testScriptData.getScriptText(), testScript);
                    // A new step is logged as an addition.
                    historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();

                } else {
                    // A script of another type is discarded with all its steps and replaced.
                    if (!testScript.getScriptType().equalsIgnoreCase(TopicTestScripts.GHERKIN.name())) {
                        // Reset test script as script type has changed
                        testScript = resetTestScript(connectedUser, testScript, scriptType);
                        // The order is fixed at 1 after a reset, whatever position was passed.
                        testStep = new TopicTestScriptStep(1, testScriptData.getScriptText(), testScript);
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                    } else {
                        // Same type: the existing first step is overwritten, so repeated saves
                        // keep one step.
                        testStep = testScript.getTopicTestScriptSteps().get(0);
                        // Overwriting is logged as an edit.
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_EDIT.name();
                    }
                    // Applied in both branches above, which makes the text set on a new step twice
                    // harmless.
                    testStep.setGherkinText(testScriptData.getScriptText());
                }
                // The saved instance replaces the local one so the caller gets the persisted step.
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                // Keeps the in-memory script's step list in line with the new step.
                testScript.addTopicTestScriptStep(testStep);
                break;
            // Rich scripts hold one step with text and expected result.
            case ONE_RICH_STEP:
                // First script for the topic, created with a TEST_SCRIPT_TYPE history entry.
                if (testScript == null) {
                    TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("",
                            scriptType);
                    TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, topic,
                            TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));
                    // Saved before the step so the step can reference it.
                    testScript = scriptService.saveTestScript(histoField, new TopicTestScript(scriptType, topic));
                    // New step at the requested position with both fields.
                    testStep = new TopicTestScriptStep(position, testScriptData.getScriptText(),
                            testScriptData.getExpectedResult(), testScript);
                    // Logged as an addition.
                    historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                } else {
                    // A type change resets the script.
                    if (!testScript.getScriptType().equalsIgnoreCase(TopicTestScripts.ONE_RICH_STEP.name())) {
                        // Reset test script as script type has changed
                        testScript = resetTestScript(connectedUser, testScript, scriptType);
                        // Order 1 for the first step of the reset script.
                        testStep = new TopicTestScriptStep(1, testScriptData.getScriptText(),
                                testScriptData.getExpectedResult(), testScript);
                        // Logged as an addition.
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                    } else {
                        // Same type: the first existing step is edited.
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_EDIT.name();
                        // Index 0 of the script's step list.
                        testStep = testScript.getTopicTestScriptSteps().get(0);
                    }
                    // Applied to both new and existing steps.
                    testStep.setPlainText(testScriptData.getScriptText());
                    // The expected result is overwritten together with the text.
                    testStep.setExpectedResult(testScriptData.getExpectedResult());

                }
                // The persisted step is returned to callers.
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                // Keeps the script's step list current.
                testScript.addTopicTestScriptStep(testStep);
                break;
            // Plain-text scripts hold one step with an empty expected result when created.
            case PLAIN_TEXT:
                // First script for the topic, with history from "" to PLAIN_TEXT.
                if (testScript == null) {
                    TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("",
                            scriptType);
                    TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, topic,
                            TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));
                    // Saved first so the step can point at it.
                    testScript = scriptService.saveTestScript(histoField, new TopicTestScript(scriptType, topic));
                    // The expected result starts as "".
                    testStep = new TopicTestScriptStep(position, testScriptData.getScriptText(), "", testScript);
                    // Logged as an addition.
                    historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();

                } else {
                    // A script of another type is replaced.
                    if (!testScript.getScriptType().equalsIgnoreCase(TopicTestScripts.PLAIN_TEXT.name())) {
                        // Reset test script as script type has changed
                        testScript = resetTestScript(connectedUser, testScript, scriptType);

                        // Order 1 in the reset script.
                        testStep = new TopicTestScriptStep(1, testScriptData.getScriptText(), "", testScript);

                        // Logged as an addition.
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                    } else {
                        // Same type: edit the existing step.
                        historyStepAction = TopicFieldHistoryActions.TEST_STEP_EDIT.name();

                        // The first step in the script's list.
                        testStep = testScript.getTopicTestScriptSteps().get(0);

                    }
                    // Only the text changes; an existing expected result is left as it was.
                    testStep.setPlainText(testScriptData.getScriptText());
                }
                // The persisted step becomes the return value.
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                // Keeps the script's step list current.
                testScript.addTopicTestScriptStep(testStep);
                break;
            // Always adds a new step at the given position. The script may be missing, in which
            // case it is created, or of another type, in which case it is reset.
            case STEP_BY_STEP:
                // Step-by-step saves are always additions.
                historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();
                // Built before the script is known, so its script reference may be null until set
                // below.
                testStep = new TopicTestScriptStep(testScriptStepData.getDescription(), testScriptStepData.getData(),
                        testScriptStepData.getExpectedResult(), position, testScript);
                // First script: create it, attach the step, then save.
                if (testScript == null) {
                    TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("",
                            scriptType);
                    TopicFieldHistory histoField = new TopicFieldHistory(connectedUser, topic,
                            TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));
                    // The script is saved before the step refers to it.
                    testScript = scriptService.saveTestScript(histoField, new TopicTestScript(scriptType, topic));
                    // Points the step at the newly saved script.
                    testStep.setTopicTestScript(testScript);
                    // Persisted step, also added to the script's list.
                    testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                    testScript.addTopicTestScriptStep(testStep);
                } else {
                    // A script of another type is replaced and the step becomes its first step.
                    if (!testScript.getScriptType().equalsIgnoreCase(TopicTestScripts.STEP_BY_STEP.name())) {
                        // Reset test script as script type has changed
                        testScript = resetTestScript(connectedUser, testScript, scriptType);
                        testStep.setTopicTestScript(testScript);
                        // After a reset the step is first, whatever position the caller computed.
                        testStep.setOrder(1);
                    }
                    // Returns the instance built above rather than the value from this save call.
                    scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                }
                break;
            // Reached only for a type valueOf accepts but no case covers; returns an empty,
            // unsaved step.
            default:
                testStep = new TopicTestScriptStep();
                break;
        }
        return testStep;
    }

    /**
     * Replaces a script with a new one of another type. It removes every test-run step tied to the
     * old script's steps, deletes the old script, and saves the new one with a history entry from
     * the old type to the new type.
     */
    private TopicTestScript resetTestScript(User user, TopicTestScript testScript, String scriptType) {
        // Built for the same topic before the old script is deleted.
        TopicTestScript newTestScript = new TopicTestScript(scriptType, testScript.getTopic());

        // History stores old and new type names, for example PLAIN_TEXT to STEP_BY_STEP.
        TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue(testScript.getScriptType(),
                scriptType);
        TopicFieldHistory histoField = new TopicFieldHistory(user, testScript.getTopic(),
                TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), Collections.singletonList(histo));

        // Test-run steps are deleted first, because they refer to steps that go away with the
        // script.
        for (TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
            // delete test case steps from test runs
            List<TestRunTestCaseStep> trTcSteps = testRunTestCaseService.getAllTestRunTestCaseStepsByTestCaseStep(step);
            for (TestRunTestCaseStep st : trTcSteps) {
                testRunTestCaseService.deleteTestRunTestCaseStep(st);
            }
        }

        // Deleting the old script removes it before the new one is saved for the same topic.
        scriptService.delete(testScript);
        // The saved script is returned so callers attach their new steps to it.
        newTestScript = scriptService.saveTestScript(histoField, newTestScript);
        return newTestScript;
    }

    /**
     * Overwrites the three editable fields from the request and saves with TEST_STEP_EDIT history.
     * Null values in the request are written as null, because nothing is checked here.
     */
    private void patchTopicTestScriptStep(TopicTestScriptStep step, TopicTestScriptStepData testScriptStepData,
            User connectedUser) {
        // No null checks, so an omitted field clears the stored value.
        step.setData(testScriptStepData.getData());
        step.setDescription(testScriptStepData.getDescription());
        step.setExpectedResult(testScriptStepData.getExpectedResult());
        String historyStepAction = TopicFieldHistoryActions.TEST_STEP_EDIT.name();
        // Saved with the editing user for history.
        scriptService.saveTestScriptStep(connectedUser, step, historyStepAction);
    }

    /**
     * Moves a step to order 1 by shifting every earlier step down one place. For example, moving C
     * in [A1,B2,C3] gives A2, B3, C1.
     */
    private void reorderTopicTestStepAfterMoveToFirst(TopicTestScriptStep step) {
        // shift the steps placed before the selected one
        List<TopicTestScriptStep> steps = scriptService.getTopicTestStepsBeforeSelected(step);
        // Steps before the moved one each gain one, freeing order 1.
        for (TopicTestScriptStep stepToMove : steps) {
            int oldOrder = stepToMove.getOrder();
            stepToMove.setOrder(oldOrder + 1);
            // Saved without user or history.
            scriptService.saveTestScriptStep(null, stepToMove, null);
        }
        // Set after the shift so the step ends up alone at order 1.
        step.setOrder(1);
        scriptService.saveTestScriptStep(null, step, null);
    }

    /**
     * Shifts every step after the given one down one place, leaving the slot order+1 free, and
     * re-saves the given step unchanged. Used by clone and by inserting after a step.
     */
    private void reorderTopicTestStepAfterClone(TopicTestScriptStep step) {
        List<TopicTestScriptStep> steps = scriptService.getTopicTestStepsAfterSelected(step);
        // Each later step gains one. For example, after step 2 in [1,2,3,4], steps 3 and 4 become
        // 4 and 5.
        for (TopicTestScriptStep stepToMove : steps) {
            int oldOrder = stepToMove.getOrder();
            stepToMove.setOrder(oldOrder + 1);
            scriptService.saveTestScriptStep(null, stepToMove, null);
        }
        // The given step keeps its order; it is saved again without history.
        scriptService.saveTestScriptStep(null, step, null);

    }

    /**
     * Moves a step down to the anchor's position and shifts the steps in between up one place. The
     * between list is fetched before any order changes, so it uses the original orders. For
     * example, with [A1,B2,C3,D4] and A moved after C, A takes 3, and if the service returns B and
     * C they become 1 and 2.
     */
    private void reorderTopicTestStepMoveDown(TopicTestScriptStep step, TopicTestScriptStep afterStep) {
        List<TopicTestScriptStep> steps = scriptService.getTopicTestStepsBetweenSelected(step, afterStep);
        // The moved step takes the anchor's current order.
        step.setOrder(afterStep.getOrder());
        scriptService.saveTestScriptStep(null, step, null);
        // Each step in the range gives up one place to fill the gap left above.
        for (TopicTestScriptStep topicTestScriptStep : steps) {
            int oldOrder = topicTestScriptStep.getOrder();
            topicTestScriptStep.setOrder(oldOrder - 1);
            scriptService.saveTestScriptStep(null, topicTestScriptStep, null);
        }
    }

    /**
     * Moves a step up to just below the anchor and shifts the steps in between down one place. The
     * range is fetched before any order changes. For example, with [A1,B2,C3,D4] and D moved after
     * A, D takes 2, and if the service returns B and C they become 3 and 4.
     */
    private void reorderTopicTestStepMoveUp(TopicTestScriptStep step, TopicTestScriptStep afterStep) {
        List<TopicTestScriptStep> steps = scriptService
                .getTopicTestStepsBetweenSelected(step, afterStep);
        // The moved step goes right after the anchor.
        step.setOrder(afterStep.getOrder() + 1);
        scriptService.saveTestScriptStep(null, step, null);
        // Each step in the range moves down one place to make room.
        for (TopicTestScriptStep stepToMove : steps) {
            int oldOrder = stepToMove.getOrder();
            stepToMove.setOrder(oldOrder + 1);
            scriptService.saveTestScriptStep(null, stepToMove, null);
        }
    }

}
