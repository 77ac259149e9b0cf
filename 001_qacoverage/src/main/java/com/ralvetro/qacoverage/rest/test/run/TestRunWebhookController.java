/*
 * Lets an external tool drive test runs through a token in the URL: it can report pass, fail or
 * pending results for a run's test cases and steps, fetch a run's test cases with their script
 * steps, clone a run and poll the clone's progress. Every endpoint first resolves the path token
 * to a webhook connection. Where a project is involved, it also requires that project's own
 * connection token to equal the path token, ignoring case. The connected user's account scopes
 * every project, run and test case lookup. A result update flows from processWebhookData through
 * parsePayloadAndUpdate and parseTestRunTestCasesPayload into parseTestRunTestCaseStepResponse,
 * saving each entity and a history record as it goes; attachResultToTestRun then logs the request
 * and response to a file, uploads it over FTP and attaches it to the run. A clone runs in two
 * topicService steps that share one TopicCloneStatus, whose id the client polls through
 * getCloneStatusById.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestRunTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunWebhookCloneData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunWebhookTestCaseData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunWebhookTestCaseStepData;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookPayload;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookPayloadTestCase;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookPayloadTestCaseStep;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookResponse;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookResponseTestCase;
import com.ralvetro.qacoverage.rest.test.run.webhook.dto.TestRunWebhookResponseTestCaseStep;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.integration.testRun.webhook.TestRunWebhookConnectionService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every mapping sits under /test-run and accepts cross-origin calls from any origin; the path's
 * webhookKey is what ties a call to a webhook connection.
 */
@RestController
@RequestMapping("/test-run")
@CrossOrigin(origins = {"*"})
@Api(value = "/test-run")
public class TestRunWebhookController {
	private static final Logger LOGGER = LogManager.getLogger(TestRunWebhookController.class);

	@Autowired
	private UserService userService;

	@Autowired
	private TestRunWebhookConnectionService testRunWebhookConnectionService;

	@Autowired
	private TopicService topicService;
	
	@Autowired
	private ProjectService projectService;

	@Autowired
	private TestRunTestCaseService testRunTestCaseService;

	@Autowired
	private MediaService mediaService;

	@Autowired
	private SystemParameterService systemParameterService;
	
	@Autowired
	private TopicTestScriptService scriptService;

	@Autowired
	private TopicFolderService topicFolderService;

	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;
	
	// Updates test run results from a payload; responds 400 when the token matches no connection,
	// and otherwise returns whatever parsePayloadAndUpdate builds.
	@PatchMapping("/webhook/{webhookKey}/update-test-result")
	@ApiOperation(value = "Process update Test run test case statuses from payload")
	public ResponseEntity processWebhookData(@PathVariable String webhookKey, @RequestBody TestRunWebhookPayload payload) throws Exception {
		// The user comes from the current security context; its account is what later scopes the
		// project, run and test case lookups.
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		
		LOGGER.debug(">>> WEBHOOK Called from TestRunWebhook");

		TestRunWebhookConnection testRunWebhookConnection = testRunWebhookConnectionService.getByWebhookToken(webhookKey);

		// Only the token's existence is checked here; whether it belongs to the payload's project
		// is checked later in parsePayloadAndUpdate.
		if (testRunWebhookConnection == null) {
			return new ResponseEntity<>(
					new MessageResponseData(
							TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST);
		}

		try {
			// Integer.parseInt on a step number such as "abc" throws NumberFormatException, a
			// subclass of IllegalArgumentException, so such a payload lands in this catch and gets
			// EXCEPTION_OCCURED with 400.
			return parsePayloadAndUpdate(webhookKey, payload, connectedUser);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.EXCEPTION_OCCURED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Returns the test case keys of a run with each case's script steps, so the caller knows which
	// step numbers it can report later.
	@GetMapping("/webhook/{webhookKey}/{testRunKey}/test-cases")
	@ApiOperation(value = "Get Test Run test cases")
	public ResponseEntity getTestRunTestCasesForWebhook(@PathVariable String webhookKey,
			@PathVariable String testRunKey) throws Exception {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		LOGGER.debug(">>> WEBHOOK Called from TestRunWebhook to get test run test cases");

		// The run is looked up before the token is checked, so an unknown run key answers 404 even
		// when the token is also unknown; no version is given here, unlike the update path.
		Topic testRun = topicService.getByKeyAndAccountName(testRunKey, connectedUser.getAccount().getName());

		if (testRun == null) {
			return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		Project project = testRun.getProject();

		try {

			TestRunWebhookConnection testRunWebhookConnection = testRunWebhookConnectionService.getByWebhookToken(webhookKey);

			if (testRunWebhookConnection == null) {
				return new ResponseEntity<>(
						new MessageResponseData(
								TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
						HttpStatus.BAD_REQUEST);
			}

			// The run's project must have a webhook connection, and that connection's token must
			// be the one in the path; without this, any valid token could read runs of other
			// projects in the account.
			if (!project.isHasTestRunWebhookProjectConnection()) {
				return new ResponseEntity<>("PROJECT_NOT_CONFIGURED_TO_TEST_RUN_WEBHOOK", HttpStatus.BAD_REQUEST);
			}

			if (!project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getWebhookToken().equalsIgnoreCase(webhookKey)) {
				return new ResponseEntity<>("WRONG_WEBHOOK_KEY", HttpStatus.BAD_REQUEST);
			}

			List<TestRunWebhookTestCaseData> returnedData = new ArrayList<>();
			List<TestRunTestCase> testRunTestCases = testRunTestCaseService.getByTestRun(testRun);
			
			for (TestRunTestCase testRunTestCase : testRunTestCases) {
				// A test case with no script yields an empty step list rather than being skipped,
				// so every linked test case appears in the result.
				List<TestRunWebhookTestCaseStepData> testCaseStepData = buildTopicTestScriptData(scriptService.getTestScriptByTopic(testRunTestCase.getTestCase()));
				returnedData.add(new TestRunWebhookTestCaseData(testRunTestCase.getTestCase().getKey(), testCaseStepData));
			}
			
			return new ResponseEntity<>(returnedData,HttpStatus.OK);	
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
			return new ResponseEntity<>(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.EXCEPTION_OCCURED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Checks the payload in a fixed order: project id present, project found, project connected,
	// token matching, all three statuses configured, run id present, run found and in the project.
	// The first failure returns a TestRunWebhookResponse carrying a code string, and only a full
	// pass updates the test cases and attaches the log.
	private ResponseEntity parsePayloadAndUpdate(String webhookToken, TestRunWebhookPayload payload, User connectedUser) {
		Account account = connectedUser.getAccount();

		String projectId = payload.getProjectId();
		// A null or empty project id skips the whole block and goes to INVALID_PROJECT_ID in the
		// else branch.
		if (projectId != null && !projectId.isEmpty()) {
			
			Project project = projectService.getProjectByKeyAndAccountName(payload.getProjectId(), account.getName());
			if (project == null) {
				return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(), "PROJECT_NOT_FOUND"),
						HttpStatus.NOT_FOUND);
			}

			if (!project.isHasTestRunWebhookProjectConnection()) {
				return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(),
						"PROJECT_NOT_CONFIGURED_TO_TEST_RUN_WEBHOOK"), HttpStatus.BAD_REQUEST);
			}

			if (!project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getWebhookToken().equalsIgnoreCase(webhookToken)) {
				return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(), "WRONG_WEBHOOK_KEY"), HttpStatus.BAD_REQUEST);
			}

			// All three statuses must be set because the status switches later assign them and
			// read getId() from them for the history record.
			if (project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusFail() == null
					|| project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusPass() == null
					|| project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusPending() == null) {
				return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(),
						"PROJECT_TEST_RUN_WEBHOOK_CONNECTION_MISCONFIGURED"), HttpStatus.BAD_REQUEST);
			}

			String testRunId = payload.getTestRunId();
			// A null run id is rejected here, while an empty one fails the isEmpty test below and
			// falls through past the block.
			if (testRunId == null) {
				return new ResponseEntity<>(
						new TestRunWebhookResponse(payload.getProjectId(), payload.getTestRunId(), "INVALID_TEST_RUN_ID"),
						HttpStatus.BAD_REQUEST);
			}

			if (!testRunId.isEmpty()) {

				// Only version 1 of the run key is looked up; test cases below are looked up the
				// same way.
				Topic testRun = topicService.getByKeyAndVersionAndAccountName(testRunId, 1, account.getName());

				if (testRun == null) {
					return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(), payload.getTestRunId(),
							"TEST_RUN_NOT_FOUND"), HttpStatus.NOT_FOUND);
				}

				// A run found by key in the same account can still belong to another project, so
				// it must match the project named in the payload.
				if (!testRun.getProject().isEqualTo(project)) {
					return new ResponseEntity<>(
							new TestRunWebhookResponse(payload.getProjectId(), payload.getTestRunId(), "TEST_RUN_PROJECT_MISMATCHING"),
							HttpStatus.BAD_REQUEST);
				}

				// Per-item failures, such as an unknown test case or an invalid status, go inside
				// this list and do not change the HTTP status, which stays 200.
				List<TestRunWebhookResponseTestCase> tcResponse = parseTestRunTestCasesPayload(project, testRun, payload, connectedUser);

				TestRunWebhookResponse finalResponse = new TestRunWebhookResponse(payload.getProjectId(),
						payload.getTestRunId(), null, tcResponse);

				// Runs after finalResponse is built so the attached log holds both the request and
				// the exact response sent back.
				attachResultToTestRun(payload, finalResponse, testRun, connectedUser);

				return new ResponseEntity<>(finalResponse, HttpStatus.OK);
			}

		} else {
			return new ResponseEntity<>(new TestRunWebhookResponse(payload.getProjectId(), "INVALID_PROJECT_ID"),
					HttpStatus.BAD_REQUEST);
		}

		return null;
	}

	// Clones a run picked by key or by the literal id "last", into a given folder or the source
	// run's folder, and returns 201 with the new run's key and a clone status id for polling.
	@PostMapping(value = "/webhook/{webhookKey}/clone", produces = "application/json")
	@ApiOperation(value = "Clone test run using given id : key or last")
	public ResponseEntity cloneTestRun(@PathVariable String webhookKey, @RequestBody TestRunWebhookCloneData testRunCloneData)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		LOGGER.debug(">>> WEBHOOK Called from TestRunWebhook to clone test run and test cases");

		TestRunWebhookConnection testRunWebhookConnection = testRunWebhookConnectionService.getByWebhookToken(webhookKey);

		if (testRunWebhookConnection == null) {
			return new ResponseEntity<>(
					new MessageResponseData(
							TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST);
		}

		try {

			Project project;
			Topic testRun;

			// With a project id, the project comes first and the run must lie in it; without one,
			// the run is found in the whole account and its project is taken from it.
			if(testRunCloneData.getProjectId() != null && !testRunCloneData.getProjectId().isEmpty()) {
				
				project = projectService.getProjectByKeyAndAccountName(testRunCloneData.getProjectId(),
						connectedUser.getAccount().getName());
				
				if (project == null) {
					return new ResponseEntity<>(
							new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				
				if (!project.isHasTestRunWebhookProjectConnection()) {
					return new ResponseEntity<>("PROJECT_NOT_CONFIGURED_TO_TEST_RUN_WEBHOOK", HttpStatus.BAD_REQUEST);
				}
				
				if (!project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getWebhookToken().equalsIgnoreCase(webhookKey)) {
					return new ResponseEntity<>("WRONG_WEBHOOK_KEY", HttpStatus.BAD_REQUEST);
				}
				
				// The comparison is case-sensitive, so "LAST" is treated as a run key.
				if(testRunCloneData.getId().equals("last")) {
					// Picks the latest TEST_RUN topic of this project, whereas the branch without
					// a project id picks the latest one in the whole account.
					testRun = topicService.getLastTopicByTopicCategoryAndProject(TopicCategories.TEST_RUN.name(), project);
					
					if (testRun == null) {
						return new ResponseEntity<>(
								new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
								HttpStatus.NOT_FOUND);
					}
					
				} else {
					testRun = topicService.getByKeyAndAccountName(testRunCloneData.getId(), connectedUser.getAccount().getName());
					
					if (testRun == null) {
						return new ResponseEntity<>(
								new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
								HttpStatus.NOT_FOUND);
					}
					
					if(!testRun.getProject().isEqualTo(project)) {
						return new ResponseEntity<>(
								new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_PROJECT_MISMATCH.name()),
								HttpStatus.BAD_REQUEST);
					}
				}
				
			} else {				
				if (testRunCloneData.getId().equals("last")) {
					testRun = topicService.getLastTopicByTopicCategoryAndAccountName(TopicCategories.TEST_RUN.name(),
							connectedUser.getAccount().getName());
				} else {
					testRun = topicService.getByKeyAndAccountName(testRunCloneData.getId(), connectedUser.getAccount().getName());
				}
				
				if (testRun == null) {
					return new ResponseEntity<>(
							new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				
				// The project is derived from the run here, so the connection and token checks
				// must be repeated against it.
				project = testRun.getProject();
				
				if (!project.isHasTestRunWebhookProjectConnection()) {
					return new ResponseEntity<>("PROJECT_NOT_CONFIGURED_TO_TEST_RUN_WEBHOOK", HttpStatus.BAD_REQUEST);
				}
				
				if (!project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getWebhookToken().equalsIgnoreCase(webhookKey)) {
					return new ResponseEntity<>("WRONG_WEBHOOK_KEY", HttpStatus.BAD_REQUEST);
				}
			}
			
			TopicFolder destinationFolder;
			
			if (testRunCloneData.getFolderId() != null && !testRunCloneData.getFolderId().isEmpty()) {
				// A malformed folder id makes UUID.fromString throw IllegalArgumentException,
				// which the catch below answers with INVALID_DATA.
				destinationFolder = topicFolderService.get(UUID.fromString(testRunCloneData.getFolderId()));
				
				if (destinationFolder == null) {
					return new ResponseEntity<>(
							new MessageResponseData(TopicFolderControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				// A folder from another project is refused, with status 404 rather than 400.
				if (!destinationFolder.getProject().isEqualTo(project)) {
					return new ResponseEntity<>(new MessageResponseData(
							TopicFolderControllerResponseMessages.TOPIC_FOLDER_PROJECT_MISMATCH.name()), HttpStatus.NOT_FOUND);
				}
			} else {				
				// With no folder given, the clone goes into the source run's own folder.
				destinationFolder = testRun.getFolder();
			}
			
			String trCat = TopicCategories.TEST_RUN.name();
			// A key lookup can return any topic category, so only TEST_RUN topics may be cloned;
			// this check comes after the folder checks.
			if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
				return new ResponseEntity<>(
						new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()),
						HttpStatus.BAD_REQUEST);
			}
						
			// The user needs the MANAGE_TEST_RUN permission on the run's project; a non-null
			// result is already the error response to send back.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(),
					projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()),
					Arrays.asList(new String[] {"MANAGE_TEST_RUN"}));
			
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			
			HashMap<String, Object> returnedData = new HashMap<>();
			
			// The status is saved as IN_PROGRESS before cloning starts, and both clone steps
			// receive it so the client can follow it through getCloneStatusById.
			TopicCloneStatus cloneTopicStatus = topicService.saveTopicCloneStatus(new TopicCloneStatus(TopicCloneStatuses.IN_PROGRESS, 0));

			returnedData.put("testRunCloneStatusId", cloneTopicStatus.getId().toString());
			returnedData.put("testRunCloneStatus", cloneTopicStatus.getStatus().name());
			
			// The first step turns this instance into the clone, so the original run's id is kept
			// for the second step, which reads both runs by id.
			UUID testRunId = testRun.getId();
			Topic newTr = topicService.cloneTestRunForWebhookFirstStep(testRun, destinationFolder, true, false, false, true,
					TopicCategories.TEST_RUN.name(), connectedUser, false, cloneTopicStatus);
			
			// The new run's key and project key are already known after the first step, so they go
			// into the response before the second step runs.
			returnedData.put("newTestRunId", newTr.getKey());
			returnedData.put("newTestRunProjectId", newTr.getProject().getProjectKey());

			topicService.cloneTestRunForWebhookSecondStep(topicService.get(testRunId), newTr, true, false, true, cloneTopicStatus, connectedUser);

			return new ResponseEntity<>(returnedData, HttpStatus.CREATED);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
			System.out.println(exception.getMessage());
			return new ResponseEntity<>(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} 
	}

	// Returns the state of a clone started by cloneTestRun; the token must still match a
	// connection, and a malformed statusId gives INVALID_DATA with 400.
	@GetMapping("/webhook/{webhookKey}/clone/status/{statusId}")
	@ApiOperation(value = "Get clone topics status")
	public ResponseEntity getCloneStatusById(@PathVariable String webhookKey,
			@PathVariable String statusId) {

		try {
			TestRunWebhookConnection testRunWebhookConnection = testRunWebhookConnectionService.getByWebhookToken(webhookKey);

			if (testRunWebhookConnection == null) {
				return new ResponseEntity<>(
						new MessageResponseData(
								TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
						HttpStatus.BAD_REQUEST);
			}
			
			TopicCloneStatus cloneTopicStatus = topicService.getTopicCloneStatus(UUID.fromString(statusId));

			// A well-formed id that matches no status answers 404 with NO_CLONE_STATUS.
			if (cloneTopicStatus == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicControllerResponseMessages.NO_CLONE_STATUS.name()),
						HttpStatus.NOT_FOUND);
			}

			HashMap<String, Object> returnedData = new HashMap<String, Object>();
			returnedData.put("topicCloneStatusId", cloneTopicStatus.getId().toString());
			returnedData.put("topicCloneStatus", cloneTopicStatus.getStatus().name());

			return new ResponseEntity<>(returnedData, HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Writes the request and response as pretty JSON to a local .log file, registers it as a media
	// record, uploads it over FTP into the run's attachment folder, links it to the run and
	// deletes the local copy. I/O errors are printed and not thrown, so the webhook caller still
	// gets its response.
	private void attachResultToTestRun(TestRunWebhookPayload payload, TestRunWebhookResponse finalResponse, Topic testRun, User connectedUser) {
		ObjectOutputStream outputStream = null;

		// The 14-digit timestamp, from year down to second, keeps file names distinct except for
		// two calls within the same second.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

		final String fileName = "testRunWebhook_data_" + dateFormatter.format(new Date());
		final String format = ".log";
		// The FTP base folder is read from the system parameter ftp_folder_path of the account
		// named qacoverage, not the caller's; the result is that path followed by
		// /attachments/<account id>/topic/<run id>/.
		final String workingDir = systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue()
				+ "/attachments/" + testRun.getAccount().getId().toString() + "/topic/" + testRun.getId().toString()
				+ "/";

		try {
			// Paths.get("") resolves to the process's current working directory, so the temporary
			// file is created there.
			File file = new File(
					Paths.get("").toAbsolutePath().toString() + System.getProperty("file.separator") + fileName + format);
			file.createNewFile();

			ObjectMapper mapper = new ObjectMapper();
			// configure Object mapper for pretty print
			mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, false);
			mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

			FileWriter fileWriter = new FileWriter(file);
			PrintWriter printWriter = new PrintWriter(fileWriter);

			// CRLF banners separate the request block from the response block in the log.
			printWriter.write("=========================\r\n TestRunWebhook received Request \r\n========================= \r\n");
			printWriter.write(mapper.defaultPrettyPrintingWriter().writeValueAsString(payload));
			printWriter.write("\r\n=========================\r\n TestRunWebhook sent Response \r\n========================= \r\n");
			printWriter.write(mapper.defaultPrettyPrintingWriter().writeValueAsString(finalResponse));	

			printWriter.close();

			InputStream targetStream = new FileInputStream(file);

			// The media record is created first because its id is passed to addFileOnFTP with the
			// stream, and its size is the file's length once the writer is closed.
			Media createdMedia = mediaService.createMedia(fileName, format, MediaTypes.TOPIC_ATTACHMENT, file.length());

			FTPClient ftpClient = mediaService.connectFtpClient();
			mediaService.addFileOnFTP(ftpClient, createdMedia.getId(), targetStream, format, workingDir,
					MediaTypes.TOPIC_ATTACHMENT);
			// The client is disconnected before the attachment is linked, so the link is only made
			// after the upload call returns without an exception.
			mediaService.disconnectFtpClient(ftpClient);
			topicService.addAttachment(createdMedia, testRun, connectedUser, true);

			// Reached only when every step above succeeded; an exception leaves the local file in
			// place.
			file.delete();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	// Applies each payload test case to the matching test run test case and returns one response
	// entry per payload entry, in payload order. The three statuses are read once from the
	// project's connection and reused for every case and step.
	private List<TestRunWebhookResponseTestCase> parseTestRunTestCasesPayload(Project project, Topic testRun, TestRunWebhookPayload payload, User connectedUser) {
		TestResultStatus passStatus = project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusPass();
		TestResultStatus failStatus = project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusFail();
		TestResultStatus pendingStatus = project.getTestRunWebhookConnectionProject().getTestRunWebhookConnection().getTestResultStatusPending();
		
		List<TestRunWebhookResponseTestCase> tcResponse = new ArrayList<>();

		for (TestRunWebhookPayloadTestCase payloadTestCase : payload.getTestCases()) {
			// A null or empty test case id gives an INVALID_TC_ID entry and nothing is saved for
			// it.
			if (payloadTestCase.getTestCaseId() != null && !payloadTestCase.getTestCaseId().isEmpty()) {

				Topic testCase = topicService.getByKeyAndVersionAndAccountName(payloadTestCase.getTestCaseId(), 1, project.getAccount().getName());
				if (testCase == null) {
					tcResponse.add(
							new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "FAIL", "[" + payloadTestCase.getTestCaseId() + "]_NOT_FOUND", null));
				} else {
					// The test case must already be linked to this run; one that exists but is not
					// linked gets a NOT_ADDED_TO_TEST_RUN entry naming both keys.
					TestRunTestCase trTc = testRunTestCaseService.getByTestRunAndTestCase(testRun, testCase);
					if (trTc == null) {
						tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "FAIL",
								"[" + payloadTestCase.getTestCaseId() + "]_NOT_ADDED_TO_TEST_RUN_[" + payload.getTestRunId() + "]", null));
					} else {
						
						List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();
						
						TopicFieldHistoryTestRunTestCaseUpdateValue hitoryTc = new TopicFieldHistoryTestRunTestCaseUpdateValue(testCase.getKey());
						String histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_WEBHOOK_UPDATE.name();
						
						// A null comment leaves the stored overall actual result untouched, while
						// an empty string overwrites it.
						if(payloadTestCase.getTestCaseComment() != null) {
							trTc.setOverallActualResult(payloadTestCase.getTestCaseComment());
							hitoryTc.setActualResult(payloadTestCase.getTestCaseComment());
						}
						
						// Steps are processed and saved before the overall status is read, so
						// their updates stand even when the case status turns out invalid.
						List<TestRunWebhookResponseTestCaseStep> trTcStepsResponse = parseTestRunTestCaseStepResponse(trTc, payloadTestCase, connectedUser, passStatus, failStatus, pendingStatus);
						
						String testCaseStatus = payloadTestCase.getTestCaseResult();
						// A null status becomes "" because a switch on a null String throws
						// NullPointerException; matching is case-sensitive, so "pass" falls to
						// default.
						switch (testCaseStatus == null ? "" : testCaseStatus) {
						case "PASS":
							trTc.setOverallStatus(passStatus);
							trTc.setExecutedBy(connectedUser);
							tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "SUCCESS", null, trTcStepsResponse));
							hitoryTc.setTestResultStatusId(passStatus.getId());
							break;
						case "FAIL":
							trTc.setOverallStatus(failStatus);
							trTc.setExecutedBy(connectedUser);
							tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "SUCCESS", null, trTcStepsResponse));
							hitoryTc.setTestResultStatusId(failStatus.getId());
							break;
						case "PENDING":
							trTc.setOverallStatus(pendingStatus);
							trTc.setExecutedBy(connectedUser);
							tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "SUCCESS", null, trTcStepsResponse));
							hitoryTc.setTestResultStatusId(pendingStatus.getId());
							break;
						// An unknown status keeps the stored status and executor, but the comment
						// is still saved and a history record is still written, with no status id.
						default:
							tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "FAIL",
									"[" + payloadTestCase.getTestCaseId() + "]_INVALID_STATUS", trTcStepsResponse));
							break;
						}

						// Each test case is saved with its own history record holding one value,
						// so a payload with three valid cases writes three records.
						testRunTestCaseService.save(trTc);
						testRunTestCaseValues.add(hitoryTc);
						topicFieldHistoryService.save(
								new TopicFieldHistory(connectedUser, histoAction, trTc.getTestRun(), testRunTestCaseValues));
					}
				}
			} else {
				tcResponse.add(new TestRunWebhookResponseTestCase(payloadTestCase.getTestCaseId(), "FAIL", "INVALID_TC_ID", null));
			}
		}

		return tcResponse;
	}

	// Applies each payload step to the step with that number in the test run test case, saving the
	// step and a history record for each match, and returns one entry per payload step.
	private List<TestRunWebhookResponseTestCaseStep> parseTestRunTestCaseStepResponse(TestRunTestCase trTc, TestRunWebhookPayloadTestCase payloadTestCase, User connectedUser, TestResultStatus passStatus, TestResultStatus failStatus, TestResultStatus pendingStatus) {
		List<TestRunWebhookResponseTestCaseStep> tcStepResponse = new ArrayList<>();

		for (TestRunWebhookPayloadTestCaseStep payloadTestCaseStep : payloadTestCase.getTestCaseSteps()) {
			// Only whole step numbers from 1 upward get through: null, "", "0" and "2.5" all give
			// INVALID_TC_STEP_NB, while "3" goes on to look up step 3.
			if (payloadTestCaseStep.getTestCaseStepNb() != null && !payloadTestCaseStep.getTestCaseStepNb().isEmpty() && !payloadTestCaseStep.getTestCaseStepNb().equals("0") && !payloadTestCaseStep.getTestCaseStepNb().contains(".")) {
				// A string the guard lets through but parseInt rejects, such as "x", throws
				// NumberFormatException out of the whole update.
				TestRunTestCaseStep trTcStep = testRunTestCaseService.getStepByTestRunTestCaseAndStepNumber(trTc, Integer.parseInt(payloadTestCaseStep.getTestCaseStepNb()));
				if (trTcStep == null) {
					tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "FAIL", "TC_STEP_NOT_FOUND"));
				} else {
					List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();
					
					TopicFieldHistoryTestRunTestCaseUpdateValue hitoryTc = new TopicFieldHistoryTestRunTestCaseUpdateValue(trTcStep.getTestRunTestCase().getTestCase().getKey());
					// The history stores the script step's order, not the payload text, so a
					// payload step "03" is recorded as "3".
					hitoryTc.setStepNumber(""+trTcStep.getTestCaseStep().getOrder());
					String histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_STEP_WEBHOOK_UPDATE.name();
					
					// As for test cases, a null actual result leaves the stored value untouched.
					if (payloadTestCaseStep.getTestCaseStepActualResult() != null) {
						trTcStep.setActualResult(payloadTestCaseStep.getTestCaseStepActualResult());
						hitoryTc.setActualResult(payloadTestCaseStep.getTestCaseStepActualResult());
					}
					
					String testCaseStepStatus = payloadTestCaseStep.getTestCaseStepResult();
					// Same null-to-empty mapping and case-sensitive matching as for test cases; an
					// invalid status still saves the step and its actual result.
					switch (testCaseStepStatus == null ? "" : testCaseStepStatus) {
					case "PASS":
						trTcStep.setStepStatus(passStatus);
						tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "SUCCESS", null));
						hitoryTc.setTestResultStatusId(passStatus.getId());
						break;
					case "FAIL":
						trTcStep.setStepStatus(failStatus);
						tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "SUCCESS", null));
						hitoryTc.setTestResultStatusId(failStatus.getId());
						break;
					case "PENDING":
						trTcStep.setStepStatus(pendingStatus);
						tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "SUCCESS", null));
						hitoryTc.setTestResultStatusId(pendingStatus.getId());
						break;
					default:
						tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "FAIL", "TC_STEP_INVALID_STATUS"));
						break;
					}

					testRunTestCaseService.saveStep(trTcStep);
					testRunTestCaseValues.add(hitoryTc);
					topicFieldHistoryService.save(
							new TopicFieldHistory(connectedUser, histoAction, trTcStep.getTestRunTestCase().getTestRun(), testRunTestCaseValues));
				}
			} else {
				tcStepResponse.add(new TestRunWebhookResponseTestCaseStep(payloadTestCaseStep.getTestCaseStepNb(), "FAIL", "INVALID_TC_STEP_NB"));
			}
		}

		return tcStepResponse;
	}

	// Flattens a test script into numbered step data: one entry per step for STEP_BY_STEP scripts,
	// and a single entry numbered "1" for the other known types. A null script or any other type
	// gives an empty list.
	private List<TestRunWebhookTestCaseStepData> buildTopicTestScriptData(TopicTestScript script) {
		List<TestRunWebhookTestCaseStepData> returnedData = new ArrayList<>();
		
		if(script != null) {
			// Enum.valueOf throws IllegalArgumentException for a type name that is not a constant,
			// which the calling endpoint catches.
			switch (TopicTestScripts.valueOf(script.getScriptType())) {

			case STEP_BY_STEP:
				// Step numbers are the steps' own order values as strings, the same numbers the
				// update path parses and looks up.
				scriptService.getTopicTestStepsByTestScript(script).stream().forEach(step -> {
					returnedData.add(new TestRunWebhookTestCaseStepData(""+step.getOrder(), step.getDescription(), step.getData(), step.getExpectedResult()));
				});
				break;
				
	        case ONE_RICH_STEP:
	        	// A rich script is sent as one step: the first stored step's plain text with its
	        	// expected result, or null for either when there are no stored steps.
	        	returnedData.add(new TestRunWebhookTestCaseStepData(""+1, script.getTopicTestScriptSteps()
	                    .stream().map(TopicTestScriptStep::getPlainText).findFirst().orElse(null),
	                    script.getTopicTestScriptSteps()
	                            .stream().map(TopicTestScriptStep::getExpectedResult).findFirst().orElse(null)));
	            break;
	            
	        // Plain text and Gherkin scripts also become one step numbered "1", carrying only the
	        // first stored step's text.
	        case PLAIN_TEXT :
	        	returnedData.add(new TestRunWebhookTestCaseStepData(""+1, script.getTopicTestScriptSteps()
	                    .stream().map(TopicTestScriptStep::getPlainText).findFirst().orElse(null)));
	            break;
	            
	        case GHERKIN :
	        	returnedData.add(new TestRunWebhookTestCaseStepData(""+1, script.getTopicTestScriptSteps()
	                    .stream().map(TopicTestScriptStep::getGherkinText).findFirst().orElse(null)));
	            break;

	        default:
	            break;
			}
		}

		return returnedData;
	}
}
