/*
 * Exposes REST endpoints under /integration/test-run-webhook to create, edit, read, list and
 * delete webhook connections, each tying an account to three test result statuses used for pass,
 * fail and pending. Every endpoint first loads the logged-in user and calls
 * QacoverageUtils.checkUserAccountValidity; a non-null result is an error response and is returned
 * unchanged. Writes always run in the same order: a check method returns null or an error
 * response, and only on null does a save or patch helper persist. Read endpoints map entities to
 * TestRunWebhookConnectionData, and list items carry a full webhook URL built from the current
 * request plus the stored token.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionData;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionDataList;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionPostData;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionResponseMessages;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.testRun.webhook.TestRunWebhookConnectionService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * CORS is opened to every origin with "*", so browser access is limited only by the PreAuthorize
 * rules on each method and the account check inside it.
 */
@RestController
@RequestMapping(value = "/integration/test-run-webhook")
@CrossOrigin(value = "*")
@Api(value = "/integration/test-run-webhook")
public class TestRunWebhookConnectionController {

	@Autowired
	private AccountService accountService;
	@Autowired
	private UserService userService;
	@Autowired
	private TestResultStatusService testResultStatusService;
	@Autowired
	private TestRunWebhookConnectionService testRunWebhookConnectionService;
	
	/**
	 * Read from the deploy.server.ssl property as text and compared case-insensitively with "true"
	 * in generateWebhookUrl; any other value leaves the URL scheme as the request had it.
	 */
	@Value("${deploy.server.ssl}")
	private String isServerSSL;

	/**
	 * Creates a connection in the named account: account access check, then body validation, then
	 * save, each step returning early on failure. Validation must come first, because
	 * saveNewTestRunWebhookConnection parses the three status ids and loads them without checking
	 * them again.
	 */
	@ApiOperation(value = "Add testRunWebhook connection in account")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
	@PostMapping(value = "/connection/account/{accountName}", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity addTestRunWebhookConnection(@PathVariable String accountName,
			@RequestBody TestRunWebhookConnectionPostData testRunWebhookConnectionPostData) {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Check user permission in account
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null) {
			return userAccountValidity;
		}

		// Check Data Validity
		ResponseEntity testRunWebhookConnectionDataValidity = checkTestRunWebhookConnectionPostData(accountName,
				testRunWebhookConnectionPostData);
		if (testRunWebhookConnectionDataValidity != null) {
			return testRunWebhookConnectionDataValidity;
		}

		// Save
		saveNewTestRunWebhookConnection(testRunWebhookConnectionPostData, accountName);

		// Only a message is returned with 201; the new id and webhook token are not in the body
		// and are read back through the list endpoints.
		return new ResponseEntity(
				new MessageResponseData(
						TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_ADDED.name()),
				HttpStatus.CREATED);
	}

	/**
	 * Partially updates one connection by id; only non-empty fields in the body are applied. The
	 * connection is loaded and its account checked before the body is validated, so an unknown id
	 * gives 404 even if the body is also invalid.
	 */
	@ApiOperation(value = "Edit TestRunWebhook connection ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
	@PatchMapping(value = "/connection/{id}", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity editTestRunWebhookConnection(@PathVariable String id,
			@RequestBody TestRunWebhookConnectionPostData testRunWebhookConnectionData) {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Declared outside the try so the loaded entity stays in scope for validation and patching
		// after the block.
		TestRunWebhookConnection testRunWebhookConnection;
		// UUID.fromString throws IllegalArgumentException on a malformed id, which the catch turns
		// into a 400 INVALID_DATA response instead of an error page.
		try {
			// get testRunWebhook from db
			testRunWebhookConnection = testRunWebhookConnectionService.get(UUID.fromString(id));

			if (testRunWebhookConnection == null) {// testRunWebhook not found
				return new ResponseEntity<>(
						new MessageResponseData(
								TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// Check user permission in account
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testRunWebhookConnection.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			// Reached only for a malformed path id; status ids inside the body are parsed later,
			// outside this try.
			return new ResponseEntity(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Check Data Validity
		ResponseEntity testRunWebhookConnectionDataValidity = checkTestRunWebhookConnectionPatchData(
				testRunWebhookConnectionData, testRunWebhookConnection);
		// Validation runs before any setter is called, so a rejected request leaves the loaded
		// entity untouched and nothing is saved.
		if (testRunWebhookConnectionDataValidity != null) {
			return testRunWebhookConnectionDataValidity;
		}

		// Update
		patchTestRunWebhookConnection(testRunWebhookConnectionData, testRunWebhookConnection);

		return new ResponseEntity(
				new MessageResponseData(
						TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns the detailed view of one connection, with status ids and titles localised to the
	 * caller. A malformed id gives 400, an unknown one 404, and a connection in another account
	 * whatever the account check returns.
	 */
	@ApiOperation(value = "Get  TestRunWebhook connection by id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
	@GetMapping(value = "/connection/{id}", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity getTestRunWebhookConnectionById(@PathVariable String id) throws Exception {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunWebhookConnection testRunWebhookConnection;

		try {
			// get testRunWebhook from db
			testRunWebhookConnection = testRunWebhookConnectionService.get(UUID.fromString(id));

			if (testRunWebhookConnection == null) {// testRunWebhook not found
				return new ResponseEntity<>(
						new MessageResponseData(
								TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Check user permission in account
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testRunWebhookConnection.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Detail data comes from the seven-argument constructor with the three status ids and
		// titles, and has no webhook URL, unlike the list endpoints.
		return new ResponseEntity(buildTestRunWebhookConnectionData(testRunWebhookConnection, connectedUser),
				HttpStatus.OK);

	}

	/**
	 * Lists one page of the account's connections, filtered by a keyword when search is non-empty,
	 * with a total count for the client to build page controls.
	 */
	@ApiOperation(value = "Get  testRunWebhook connections By Account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
	@GetMapping(value = "/connection/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllConnectionsByAccountPerPage(@PathVariable String accountName,
			@RequestParam(required = true) int page, @RequestParam(required = true) int limit,
			@RequestParam(required = false) String search) {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Check user permission in account
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null) {
			return userAccountValidity;
		}

		// Prepare pagination params
		int selectedPage = page - 1;
		// The 1-based page from the client is shifted to the 0-based index the service takes, so
		// page=1 becomes 0 and page=3 becomes 2; total is always reassigned by one of the branches
		// below.
		int total = 0;

		List<TestRunWebhookConnection> testRunWebhookConnections;

		// Search & pagination
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			// The count uses the same keyword and account as the page query, so total is the
			// number of filtered matches, not of all connections in the account.
			testRunWebhookConnections = testRunWebhookConnectionService.getAllPerPageAndKeyword(selectedPage, limit,
					search, accountName);
			total = testRunWebhookConnectionService.countAllByKeyword(search, accountName);
		} else {
			testRunWebhookConnections = testRunWebhookConnectionService.getAllPerPage(selectedPage, limit, accountName);
			total = testRunWebhookConnectionService.countAll(accountName);
		}

		// Each entity becomes a list item holding id, name, description and webhook URL; an empty
		// page gives an empty list and still returns 200.
		List<TestRunWebhookConnectionData> testRunWebhookConnectionsData = new ArrayList<>();
		for (TestRunWebhookConnection testRunWebhookConnection : testRunWebhookConnections) {
			testRunWebhookConnectionsData.add(buildTestRunWebhookConnectionDataListItem(testRunWebhookConnection));
		}

		return new ResponseEntity<>(new TestRunWebhookConnectionDataList(total, testRunWebhookConnectionsData),
				HttpStatus.OK);
	}

	/**
	 * Returns every connection of the account without paging. The authority list also admits
	 * MANAGE_PROJECT, which the other endpoints here do not.
	 */
	@ApiOperation(value = "Get All TestRunWebhook connections By account ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION', 'MANAGE_PROJECT')")
	@GetMapping(value = "/connection/account/{accountName}/all", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllConnectionsByAccount(@PathVariable String accountName) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException  {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Check user permission in account
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null) {
			return userAccountValidity;
		}

		// Get testRunWebhookConnections
		List<TestRunWebhookConnection> testRunWebhookConnections = testRunWebhookConnectionService.getAll(accountName);

		List<TestRunWebhookConnectionData> testRunWebhookConnectionsData = new ArrayList<>();
		for (TestRunWebhookConnection testRunWebhookConnection : testRunWebhookConnections) {
			testRunWebhookConnectionsData.add(buildTestRunWebhookConnectionDataListItem(testRunWebhookConnection));
		}
		// The body is a bare JSON array of list items, without the total wrapper the paged
		// endpoint uses.
		return new ResponseEntity<>(testRunWebhookConnectionsData, HttpStatus.OK);
	}

	/**
	 * Deletes one or more connections given as comma-separated UUIDs in the ids parameter. Each id
	 * is looked up, checked and deleted before the next one is read, so when a later id fails the
	 * response is an error even though the earlier ids are already deleted.
	 */
	@ApiOperation(value = "Delete  TestRunWebhook connection by id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_INTEGRATION')")
	@DeleteMapping(value = "/connection", produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity deleteTestRunWebhookConnectionsById(@RequestParam(required = true) String ids) {
		// Get Logged in User
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunWebhookConnection testRunWebhookConnection;
		try {
			// "a,b" yields two ids; a trailing comma adds no element, because String.split drops
			// trailing empty strings.
			String[] idsArray = ids.split(",");
			for (String id : idsArray) {

				// get testRunWebhookConnection from db
				testRunWebhookConnection = testRunWebhookConnectionService.get(UUID.fromString(id));

				if (testRunWebhookConnection == null) {
					return new ResponseEntity<>(
							new MessageResponseData(
									TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND
											.name()),
							HttpStatus.NOT_FOUND);

				}

				// Check user permission in account
				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
						testRunWebhookConnection.getAccount());
				if (userAccountValidity != null) {
					return userAccountValidity;
				}

				// Delete
				testRunWebhookConnectionService.delete(testRunWebhookConnection);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (DataIntegrityViolationException e) {
			// A DataIntegrityViolationException from the delete is reported as
			// TEST_RUN_WEBHOOK_CONNECTION_USED with status 401, not as a 500.
			return new ResponseEntity<>(
					new MessageResponseData(TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_USED
							.name()),
					HttpStatus.UNAUTHORIZED);
		}

		return new ResponseEntity<>(
				new MessageResponseData(
						TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Builds the short form used in lists: id, name, description and the full webhook URL, made by
	 * appending the stored token to the base from generateWebhookUrl.
	 */
	private TestRunWebhookConnectionData buildTestRunWebhookConnectionDataListItem(
			TestRunWebhookConnection testRunWebhookConnection) {
		return new TestRunWebhookConnectionData(testRunWebhookConnection.getId().toString(),
				testRunWebhookConnection.getName(), testRunWebhookConnection.getDescription(), generateWebhookUrl()+testRunWebhookConnection.getWebhookToken());
	}

	/**
	 * Derives the public webhook base from the URI of the request being served, so it needs an
	 * active request context and follows whatever host the client called.
	 */
	private String generateWebhookUrl() {
		ServletUriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentRequestUri();
		String hostURI = builder.toUriString()
				.substring(0, builder.toUriString().indexOf("/api") + 1);

		// Needed when the request reaches the application over plain http even though the server
		// is deployed with SSL; only the first "http:" form in the string is expected, and replace
		// changes every occurrence.
		if(isServerSSL.equalsIgnoreCase("true")) {
			hostURI = hostURI.replace("http:", "https:");
		}

		return  hostURI + "api/test-run/webhook/";
		
 	}

	/**
	 * Applies the non-empty fields of the body to the loaded entity and saves it. A null or empty
	 * value leaves the stored value unchanged, so no field can be cleared through this path.
	 * Statuses are loaded again by id here, and the caller runs
	 * checkTestRunWebhookConnectionPatchData first so each one is known to exist and be active.
	 */
	private void patchTestRunWebhookConnection(TestRunWebhookConnectionPostData testRunWebhookConnectionData,
			TestRunWebhookConnection testRunWebhookConnection) {
		// Name
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getName())) {
			testRunWebhookConnection.setName(testRunWebhookConnectionData.getName());
		}

		// Description
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getDescription())) {
			testRunWebhookConnection.setDescription(testRunWebhookConnectionData.getDescription());
		}

		// testResultStatusPass
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getPassStatusId())) {
			TestResultStatus testResultStatusPass = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getPassStatusId()));
			testRunWebhookConnection.setTestResultStatusPass(testResultStatusPass);
		}

		// testResultStatusFail
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getFailStatusId())) {
			TestResultStatus testResultStatusFail = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getFailStatusId()));
			testRunWebhookConnection.setTestResultStatusFail(testResultStatusFail);
		}

		// testResultStatusPending
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getPendingStatusId())) {
			TestResultStatus testResultStatusPending = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getPendingStatusId()));
			testRunWebhookConnection.setTestResultStatusPending(testResultStatusPending);
		}

		// Save
		testRunWebhookConnectionService.save(testRunWebhookConnection);
	}

	/**
	 * Validates only the fields present in a patch body and returns null when all pass, or the
	 * first error response found. Name is checked first, then pass, fail and pending statuses.
	 */
	private ResponseEntity checkTestRunWebhookConnectionPatchData(
			TestRunWebhookConnectionPostData testRunWebhookConnectionData,
			TestRunWebhookConnection testRunWebhookConnection) {
		// Name
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getName())) {
			TestRunWebhookConnection testRunWebhookConnectionExisting = testRunWebhookConnectionService
					.getByNameAndAccountName(testRunWebhookConnectionData.getName(),
							testRunWebhookConnection.getAccount().getName());
			// The same name found on this very connection (isEqualTo) is not a conflict, so
			// resending the current name is accepted; a match on any other connection in the
			// account gives USED_NAME.
			if (testRunWebhookConnectionExisting != null
					&& !testRunWebhookConnectionExisting.isEqualTo(testRunWebhookConnection)) {
				return new ResponseEntity(
						new MessageResponseData(TestRunWebhookConnectionResponseMessages.USED_NAME.name()),
						HttpStatus.BAD_REQUEST);
			}
		}

		// testResultStatusPass
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getPassStatusId())) {
			TestResultStatus testResultStatusPass = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getPassStatusId()));
			if (testResultStatusPass == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			// A status that exists but is deactivated is rejected with 401 rather than 400, the
			// same code the create check uses.
			if (!testResultStatusPass.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}

		// testResultStatusFail
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getFailStatusId())) {
			TestResultStatus testResultStatusFail = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getFailStatusId()));
			if (testResultStatusFail == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			if (!testResultStatusFail.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}

		// testResultStatusPending
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionData.getPendingStatusId())) {
			TestResultStatus testResultStatusPending = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionData.getPendingStatusId()));
			if (testResultStatusPending == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			if (!testResultStatusPending.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}
		// null means every present field passed; the caller treats any non-null value as the
		// response to send.
		return null;
	}

	/**
	 * Builds the detailed form for one connection. Each status title is chosen by the connected
	 * user's language code through getTestResultStatusTitle, so two users can receive different
	 * titles for the same connection. All three statuses must be set on the entity, since each one
	 * is dereferenced.
	 */
	private TestRunWebhookConnectionData buildTestRunWebhookConnectionData(TestRunWebhookConnection connection,
			User connectedUser) {
		TestRunWebhookConnectionData returnedData = new TestRunWebhookConnectionData(connection.getId().toString(),
				connection.getName(), connection.getDescription(), connection.getTestResultStatusPass().getId().toString(),
				connection.getTestResultStatusPass().getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(),
				connection.getTestResultStatusFail().getId().toString(),
				connection.getTestResultStatusFail().getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle(),
				connection.getTestResultStatusPending().getId().toString(),
				connection.getTestResultStatusPending().getTestResultStatusTitle(connectedUser.getLanguage().getCode()).getTitle());

		return returnedData;
	}

	/**
	 * Validates a create body: name and all three status ids are required, and the description is
	 * optional. It returns null on success, otherwise the first error found, checked in the order
	 * name uniqueness in the account, pass, fail, pending.
	 */
	private ResponseEntity checkTestRunWebhookConnectionPostData(String accountName,
			TestRunWebhookConnectionPostData testRunWebhookConnectionPostData) {
		if (!QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionPostData.getName())
				&& !QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionPostData.getPassStatusId())
				&& !QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionPostData.getFailStatusId())
				&& !QacoverageUtils.isNullOrEmpty(testRunWebhookConnectionPostData.getPendingStatusId())) {
			// check if name already existing
			if (testRunWebhookConnectionService.getByNameAndAccountName(testRunWebhookConnectionPostData.getName(),
					accountName) != null) {
				// Names are unique per account only; the same name in a different account passes
				// this check.
				return new ResponseEntity(
						new MessageResponseData(TestRunWebhookConnectionResponseMessages.USED_NAME.name()),
						HttpStatus.BAD_REQUEST);
			}

			// testResultStatusPass
			TestResultStatus testResultStatusPass = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionPostData.getPassStatusId()));
			// A well-formed UUID that matches no status gives 404 TEST_RESULT_STATUS_NOT_FOUND,
			// while an inactive status gives 401 just below.
			if (testResultStatusPass == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			if (!testResultStatusPass.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}

			// testResultStatusFail
			TestResultStatus testResultStatusFail = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionPostData.getFailStatusId()));
			if (testResultStatusFail == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			if (!testResultStatusFail.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}

			// testResultStatusPending
			TestResultStatus testResultStatusPending = testResultStatusService
					.get(UUID.fromString(testRunWebhookConnectionPostData.getPendingStatusId()));
			if (testResultStatusPending == null) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			}
			if (!testResultStatusPending.isActive()) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()),
						HttpStatus.UNAUTHORIZED);
			}

			// Reached only when the name is free and all three statuses exist and are active.
			return null;
		}

		// Any missing or empty required field lands here, e.g. a body with a name but no
		// pendingStatusId gives 400 INVALID_DATA.
		return new ResponseEntity(
				new MessageResponseData(TestRunWebhookConnectionResponseMessages.INVALID_DATA.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Persists a new connection and gives it a webhook token. Called only after
	 * checkTestRunWebhookConnectionPostData returned null, so the account and the three statuses
	 * are assumed to resolve.
	 */
	private TestRunWebhookConnection saveNewTestRunWebhookConnection(
			TestRunWebhookConnectionPostData testRunWebhookConnectionData, String accountName) {
		
		// The first save persists name, description, account and statuses; the token is set
		// afterwards because it is generated from the id of the saved entity.
		TestRunWebhookConnection  createdConnection = testRunWebhookConnectionService
						.save(new TestRunWebhookConnection(testRunWebhookConnectionData.getName(),
								testRunWebhookConnectionData.getDescription(), accountService.getByName(accountName),
								testResultStatusService.get(UUID.fromString(testRunWebhookConnectionData.getPassStatusId())),
								testResultStatusService.get(UUID.fromString(testRunWebhookConnectionData.getFailStatusId())),
								testResultStatusService
										.get(UUID.fromString(testRunWebhookConnectionData.getPendingStatusId()))));
		
		// generateWebHookToken takes the id returned by the first save, so this must follow that
		// save; moving it earlier would pass an id that is not yet assigned.
		createdConnection.setWebhookToken(testRunWebhookConnectionService.generateWebHookToken(createdConnection.getId()));
		
		// Second save stores the token; without it the connection would stay in the database with
		// no token and its webhook URL would end at the bare base path.
		createdConnection = testRunWebhookConnectionService.save(createdConnection);
		
		return createdConnection;
	}
}
