/*
 * Serves the REST endpoints that list, count, create and remove traceability links from test run
 * test case steps to backlog tickets (topics) or to Jira issues. Every endpoint resolves the
 * connected user, loads the addressed step, test case, test run or link by a UUID path id, and
 * runs an account and project-role check before touching data. Ticket lists go through
 * buildLinkedTicketsDataList, which picks per-ticket fields or list-view columns and delegates
 * item rendering to TopicController. Jira lists return the stored link entities as they are.
 * Malformed UUIDs become HTTP 400, missing records 404, and a MisconfigurationException is
 * answered with its own message and status.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkJiraIssuesData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkTicketData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedJiraIssuesDataList;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedTicketData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedTicketsDataList;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.MisconfigurationException;
import com.ralvetro.qacoverage.rest.topic.TopicController;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.TopicLinkTypeController;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.integration.jira.JiraProjectService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller mapped at /test-run-traceability that accepts cross-origin calls from any origin.
 * Collaborating services and two other controllers are injected by field; the controllers are
 * called directly as beans to reuse their avatar-path and topic-item building.
 */
@RestController
@RequestMapping("/test-run-traceability")
@CrossOrigin("*")
@Api(value = "/test-run-traceability")
public class TestRunTraceabilityController {
	/**
	 * Resolves the connected username from QacoverageUtils into the User entity that every
	 * endpoint checks and passes on.
	 */
	@Autowired
	private UserService userService;
	@Autowired
	private TopicService topicService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private TestRunTestCaseService testRunTestCaseService;
	/**
	 * Called as a plain bean to build the topic item nested in each LinkedTicketData.
	 */
	@Autowired
	private TopicController topicController;
	@Autowired
	private TopicLinkTypeService topicLinkTypeService;

	/**
	 * Supplies the icon path for a link type's avatar when building linked-ticket entries.
	 */
	@Autowired
	private TopicLinkTypeController topicLinkTypeController;

	/**
	 * Gives the mandatory field types of a topic type category, used to trim the fields shown to a
	 * super administrator with no project assignment.
	 */
	@Autowired
	private TopicTypeService topicTypeService;
	/**
	 * Gives the backlog list-view columns used for every other user when building linked-ticket
	 * entries.
	 */
	@Autowired
	private TopicListViewService topicListViewService;

	/**
	 * Finds the JiraProject that new Jira issue links point to.
	 */
	@Autowired
	private JiraProjectService jiraProjectService;

	/**
	 * Holds the license type and original machine id; under an ON_PREMISE license, category names
	 * are compared in their encoded form.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;
	
	
	
	/**
	 * Returns one page of tickets linked to a single step, together with the total number of links
	 * on that step. Only the MANAGE_TEST_CASE_EXECUTION right is accepted here, while the
	 * test-case and count endpoints also accept MANAGE_BACKLOG and VIEW_TEST_RUN.
	 */
	@ApiOperation(value = "Get linked tickets by test run test case step id")
	@GetMapping(value = "/test-case-step/{id}", produces = "application/json")
	public ResponseEntity getLinkedTicketsForSelectedTestRunTestCaseStep(int page, int limit, @PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// page and limit are bound from query parameters of the same names, because they carry no
		// annotation.
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCaseStep testRunTestCaseStep;
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
			// below turns into 400 INVALID_DATA.
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
			// checkUserAuthorization returns null when access is granted; any other value is an
			// error response and is returned unchanged.
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// The client counts pages from 1, and the service receives the page minus one: page 1
			// is sent as 0, page 3 as 2.
			int selectedPage = page - 1;
			List<TestRunTestCaseStepTicket> linkedTickets = this.testRunTestCaseService
					.getLinkedTicketsByTestRunTestCaseStepPerPage(selectedPage, limit, testRunTestCaseStep);

			// The total is counted separately from the page, so the client gets the full link
			// count even when the page holds only up to limit entries.
			return new ResponseEntity(new LinkedTicketsDataList(
					this.testRunTestCaseService.countAllLinkedTicketsByTestRunTestCaseStep(testRunTestCaseStep),
					buildLinkedTicketsDataList(linkedTickets, connectedUser)), HttpStatus.OK);

		} catch (IllegalArgumentException exception) {
			// Also reached when a nested call throws IllegalArgumentException, not only when the
			// path id is malformed.
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {

			// MisconfigurationException is declared by buildLinkedTicketsDataList; its own error
			// payload and HTTP status are sent back.
			e.printStackTrace();
			return new ResponseEntity(e.getErrorMessage(), e.getStatus());
		}
	}
	
	

	/**
	 * Same flow as the step endpoint, but it pages over every ticket linked to any step of one
	 * test run test case. The rights list also accepts MANAGE_BACKLOG and VIEW_TEST_RUN.
	 */
	@ApiOperation(value = "Get linked tickets by test run test case  id")
	@GetMapping(value = "/test-case/{id}", produces = "application/json")
	public ResponseEntity getLinkedTicketsForSelectedTestRunTestCase(int page, int limit, @PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCase testRunTestCase;
		try {
			testRunTestCase = testRunTestCaseService.get(UUID.fromString(id));

			if (testRunTestCase == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCase.getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCase.getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG", "VIEW_TEST_RUN"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// The 1-based page from the client is shifted to the value the service expects, as in
			// the step endpoint.
			int selectedPage = page - 1;
			List<TestRunTestCaseStepTicket> linkedTickets = this.testRunTestCaseService
					.getLinkedTicketsByTestRunTestCasePerPage(selectedPage, limit, testRunTestCase);

			return new ResponseEntity(new LinkedTicketsDataList(
					this.testRunTestCaseService.countAllLinkedTicketsByTestRunTestCase(testRunTestCase),
					buildLinkedTicketsDataList(linkedTickets, connectedUser)), HttpStatus.OK);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {

			e.printStackTrace();
			return new ResponseEntity(e.getErrorMessage(), e.getStatus());
		}
	}

	/**
	 * Returns only the count of tickets linked to a step, under the key linkedTicketsNb. The page
	 * and limit parameters are bound but take no part in the result.
	 */
	@ApiOperation(value = "Get linked tickets Number by test run test case step id")
	@GetMapping(value = "/test-case-step/{id}/number", produces = "application/json")
	public ResponseEntity getLinkedTicketsNumberForSelectedTestRunTestCaseStep(int page, int limit,
			@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCaseStep testRunTestCaseStep;
		try {
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG",
							"VIEW_TEST_RUN"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// LinkedHashMap keeps the single key in insertion order in the JSON body. The count runs
		// after the try block, so only the lookup and the rights check are covered by the
		// IllegalArgumentException handler.
		LinkedHashMap<String, Integer> returnedData = new LinkedHashMap<>();
		returnedData.put("linkedTicketsNb",
				this.testRunTestCaseService.countAllLinkedTicketsByTestRunTestCaseStep(testRunTestCaseStep));
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	/**
	 * Links one or more backlog tickets to a step under a QaCoverage link type. Every check runs
	 * before any link is stored: request shape, step, rights, link type, the link type's
	 * categories, and then each ticket. So a single bad ticket id rejects the whole request with
	 * nothing written. Returns 201 with the rendered new links.
	 */
	@ApiOperation(value = "Link ticket to test run test case step")
	@PostMapping(value = "/test-case-step/{id}/link", produces = "application/json")
	public ResponseEntity linkTestRunTestCaseStepToTicket(@PathVariable String id,
			@RequestBody LinkTicketData linkTicketData)
					throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// At least one ticket id and a non-empty link type id are required. Without this guard,
		// the loop below would create nothing and UUID parsing could fail on a missing id.
		if (linkTicketData.getTicketIds() == null || linkTicketData.getTicketIds().isEmpty()
				|| QacoverageUtils.isNullOrEmpty(linkTicketData.getTopicLinkTypeId())) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		try {
			TestRunTestCaseStep testRunTestCaseStep;
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// The link type id is parsed here, so a malformed value is answered with 400
			// INVALID_DATA by the shared catch.
			TopicLinkType topicLinkType = this.topicLinkTypeService
					.get(UUID.fromString(linkTicketData.getTopicLinkTypeId()));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Only link types whose linkType equals QACOVERAGE_LINK, ignoring case, may link
			// internal tickets; Jira link types are refused with INVALID_TOPIC_LINK_TYPE.
			if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicControllerResponseMessages.INVALID_TOPIC_LINK_TYPE.name()),
						HttpStatus.BAD_REQUEST);
			}
			// bckCat is the category name that ticket and link-type categories must match. Under
			// an ON_PREMISE license it is replaced by its sha1Encode form keyed with the original
			// machine id, because the category names it is compared with are held in that form.
			String bckCat = TopicCategories.BACKLOG.name();
			if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				bckCat = LicenseValuesCryptor.sha1Encode(bckCat, this.licenseConfig.getOriginalMachineId());

			}
			// The link type must list the backlog category among its topic categories. This is an
			// exact, case-sensitive match on names, unlike the per-ticket check below.
			if (!topicLinkType.getTopicCategories().stream().map(TopicCategory::getName)
					.collect(Collectors.toList()).contains(bckCat)) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicControllerResponseMessages.TOPIC_LINK_TYPE_DOES_NOT_CONTAIN_BACKLOG.name()),
						HttpStatus.BAD_REQUEST);
			}
			/* get tickets to link */
			Topic ticket;
			List<Topic> ticketsToLink = new ArrayList<>();
			// Each id is parsed, loaded and checked in request order, and the first failure ends
			// the request.
			for (String targetTicketId : linkTicketData.getTicketIds()) {
				ticket = this.topicService.get(UUID.fromString(targetTicketId));

				// A missing ticket, or one whose category name does not equal bckCat ignoring
				// case, is rejected as INVALID_TICKET.
				if (ticket == null || !ticket.getTopicCategory().getName().equalsIgnoreCase(bckCat)) {
					return new ResponseEntity(
							new MessageResponseData(TestRunControllerResponseMessages.INVALID_TICKET.name()),
							HttpStatus.BAD_REQUEST);
				}
				// A ticket already stored as linked to this step stops the whole request with
				// TICKET_ALREADY_LINKED, answered with HTTP 401.
				if (this.testRunTestCaseService.getExistingLinkedTicket(testRunTestCaseStep, ticket) != null) {
					return new ResponseEntity(
							new MessageResponseData(
									TestRunControllerResponseMessages.TICKET_ALREADY_LINKED.name()),
							HttpStatus.UNAUTHORIZED);
				}
				ticketsToLink.add(ticket);
			}
			/* start linking and store data into database */
			List<TestRunTestCaseStepTicket> linkedTrTcStepTickets = this.linkTicket(testRunTestCaseStep,
					ticketsToLink, topicLinkType, connectedUser);
			// The response holds only the links created by this call, rendered the same way as the
			// list endpoints.
			return new ResponseEntity(buildLinkedTicketsDataList(linkedTrTcStepTickets, connectedUser),
					HttpStatus.CREATED);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {

			e.printStackTrace();
			return new ResponseEntity(e.getErrorMessage(), e.getStatus());
		}
	}

	/**
	 * Removes one ticket link, addressed by the id of the link record itself rather than by step
	 * or ticket. The caller needs MANAGE_TEST_CASE_EXECUTION or MANAGE_BACKLOG on the link's
	 * project.
	 */
	@ApiOperation(value = "Unlink ticket  from test Run TestCase Step")
	@DeleteMapping(value = "/{id}/unlink", produces = "application/json")
	public ResponseEntity unlinkTicketFromTestRunTestCaseStep(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TestRunTestCaseStepTicket testRunTestCaseStepTicket;
		try {
			testRunTestCaseStepTicket = this.testRunTestCaseService
					.getTestRunTestCaseStepTicketById(UUID.fromString(id));
			if (testRunTestCaseStepTicket == null) {
				return new ResponseEntity(new MessageResponseData(
						TestRunControllerResponseMessages.LINKED_TICKET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// The project and account are reached through link → step → test case → test run →
			// project.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					testRunTestCaseStepTicket.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getProject()
					.getAccount(),
					this.projectService.getAssignedUserByProjectAndUser(testRunTestCaseStepTicket
							.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// Deletion runs inside the try block, so an IllegalArgumentException thrown while
			// unlinking is also answered as 400 INVALID_DATA.
			this.unlinkTicket(testRunTestCaseStepTicket);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Success is reported with a message body and 200, not an empty 204.
		return new ResponseEntity(
				new MessageResponseData(TestRunControllerResponseMessages.TICKET_UNLINKED_SUCCESSFULLY.name()),
				HttpStatus.OK);
	}

	/**
	 * Pages over all tickets linked to steps of a test run. Here the test run is loaded as a
	 * Topic. Instead of checkUserAuthorization, the account-expiry check and the project-role
	 * check are written out, and both are skipped for super administrators.
	 */
	@ApiOperation(value = "Get linked tickets by test run   id")
	@GetMapping(value = "/test-run/{id}", produces = "application/json")
	public ResponseEntity getLinkedTicketsForSelectedTestRun(int page, int limit, @PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Topic testRun;
		try {
			testRun = this.topicService.get(UUID.fromString(id));

			if (testRun == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			if (!connectedUser.isSuperAdministrator()
					&& QacoverageUtils.isAccountExpired(testRun.getAccount())) {
				// An expired account is answered with 400 ACCOUNT_EXPIRED, unless the user is a
				// super administrator.
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}

			// The role comes from the user's assignment to the test run's project and must grant
			// one of MANAGE_TEST_CASE_EXECUTION, VIEW_TEST_RUN or MANAGE_TEST_RUN; otherwise the
			// answer is 403 ACCESS_DENIED.
			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
							this.projectService
							.getAssignedUserByProjectAndUser(testRun.getProject().getId(),
									connectedUser.getId())
							.getUserProjectRole(),
							Arrays.asList("MANAGE_TEST_CASE_EXECUTION",
									"VIEW_TEST_RUN", "MANAGE_TEST_RUN"))) {
				return new ResponseEntity(
						new MessageResponseData(TestRunControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}
			// Converts the 1-based client page to the value passed to the service: page 2 becomes
			// 1.
			int selectedPage = page - 1;
			List<TestRunTestCaseStepTicket> linkedTickets = this.testRunTestCaseService
					.getLinkedTicketsByTestRunPerPage(selectedPage, limit, testRun);

			return new ResponseEntity(new LinkedTicketsDataList(
					this.testRunTestCaseService.countAllLinkedTicketsByTestRun(testRun),
					buildLinkedTicketsDataList(linkedTickets, connectedUser)), HttpStatus.OK);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {

			e.printStackTrace();
			return new ResponseEntity(e.getErrorMessage(), e.getStatus());
		}
	}

	/**
	 * Returns the number of tickets linked across a test run under the key total. It uses the same
	 * expiry and role checks as the list endpoint, but the accepted rights are
	 * MANAGE_TEST_CASE_EXECUTION, MANAGE_BACKLOG and VIEW_TEST_RUN.
	 */
	@ApiOperation(value = "Get linked tickets by test run   id")
	@GetMapping(value = "/test-run/{id}/count", produces = "application/json")
	public ResponseEntity getLinkedTicketsCountForSelectedTestRun(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Topic testRun;
		try {
			testRun = this.topicService.get(UUID.fromString(id));

			if (testRun == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			if (!connectedUser.isSuperAdministrator()
					&& QacoverageUtils.isAccountExpired(testRun.getAccount())) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
							this.projectService
							.getAssignedUserByProjectAndUser(testRun.getProject().getId(),
									connectedUser.getId())
							.getUserProjectRole(),
							Arrays.asList("MANAGE_TEST_CASE_EXECUTION",
									"MANAGE_BACKLOG", "VIEW_TEST_RUN"))) {
				return new ResponseEntity(
						new MessageResponseData(TestRunControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The count is taken after the try block, once the test run has passed every check.
		HashMap<String, Integer> totalRes = new HashMap<>();
		totalRes.put("total",
				this.testRunTestCaseService.countAllLinkedTicketsByTestRun(testRun));
		return new ResponseEntity(totalRes, HttpStatus.OK);
	}

	/**
	 * Pages over the Jira issues linked to steps of a test run. The path has no leading slash, but
	 * it still resolves under the class mapping. The link entities go into the response directly,
	 * without the per-ticket enrichment used for internal tickets.
	 */
	@ApiOperation(value = "Get linked Jira issues by test run")
	@GetMapping(value = "jira-issues/test-run/{id}", produces = "application/json")
	public ResponseEntity getLinkedJiraIssuesForSelectedTestRun(int page, int limit, @PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Topic testRun;
		try {
			testRun = this.topicService.get(UUID.fromString(id));

			if (testRun == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			if (!connectedUser.isSuperAdministrator()
					&& QacoverageUtils.isAccountExpired(testRun.getAccount())) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
							this.projectService
							.getAssignedUserByProjectAndUser(testRun.getProject().getId(),
									connectedUser.getId())
							.getUserProjectRole(),
							Arrays.asList("MANAGE_TEST_CASE_EXECUTION",
									"MANAGE_BACKLOG", "VIEW_TEST_RUN"))) {
				return new ResponseEntity(
						new MessageResponseData(TestRunControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Paging and counting run outside the try block, so only the lookup and checks map
		// IllegalArgumentException to 400.
		int selectedPage = page - 1;
		// The total covers every Jira link of the run, independent of page and limit.
		int total = this.testRunTestCaseService.countAllLinkedJiraIssuesByTestRun(testRun);

		List<TestRunTestCaseStepJiraIssue> linkedTickets = this.testRunTestCaseService
				.getLinkedJiraIssuesByTestRunPerPage(selectedPage, limit, testRun);

		// linkedTickets here holds Jira issue links, not ticket links.
		return new ResponseEntity(new LinkedJiraIssuesDataList(total, linkedTickets), HttpStatus.OK);

	}

	/**
	 * Returns only the Jira link count for a test run under the key total, after the same expiry
	 * and role checks as the paged Jira endpoint.
	 */
	@ApiOperation(value = "Get linked tickets by test run   id")
	@GetMapping(value = "jira-issues/test-run/{id}/count", produces = "application/json")
	public ResponseEntity getLinkedJiraIssuesCountForSelectedTestRun(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Topic testRun;
		try {
			testRun = this.topicService.get(UUID.fromString(id));

			if (testRun == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			if (!connectedUser.isSuperAdministrator()
					&& QacoverageUtils.isAccountExpired(testRun.getAccount())) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
							this.projectService
							.getAssignedUserByProjectAndUser(testRun.getProject().getId(),
									connectedUser.getId())
							.getUserProjectRole(),
							Arrays.asList("MANAGE_TEST_CASE_EXECUTION",
									"MANAGE_BACKLOG", "VIEW_TEST_RUN"))) {
				return new ResponseEntity(
						new MessageResponseData(TestRunControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		HashMap<String, Integer> totalRes = new HashMap<>();
		totalRes.put("total",
				this.testRunTestCaseService.countAllLinkedJiraIssuesByTestRun(testRun));
		return new ResponseEntity(totalRes, HttpStatus.OK);
	}

	/**
	 * Pages over the Jira issues linked to one step, accepting MANAGE_TEST_CASE_EXECUTION,
	 * MANAGE_BACKLOG or VIEW_TEST_RUN.
	 */
	@ApiOperation(value = "Get linked jira Issues by test run test case step id")
	@GetMapping(value = "/jira-issues/test-case-step/{id}", produces = "application/json")
	public ResponseEntity getLinkedJiraIssuesForSelectedTestRunTestCaseStep(int page, int limit,
			@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCaseStep testRunTestCaseStep;
		try {
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG",
							"VIEW_TEST_RUN"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Shifts the 1-based client page to the service's page value, as in the other paged
		// endpoints.
		int selectedPage = page - 1;
		List<TestRunTestCaseStepJiraIssue> linkedJiraIssues = this.testRunTestCaseService
				.getLinkedJiraIssuesByTestRunTestCaseStepPerPage(selectedPage, limit, testRunTestCaseStep);

		// The step total is counted by the step's id rather than by the entity, unlike the page
		// query above.
		int total = this.testRunTestCaseService
				.countLinkedJiraIssuesByTestRunTestCaseStep(testRunTestCaseStep.getId());

		return new ResponseEntity(new LinkedJiraIssuesDataList(total, linkedJiraIssues), HttpStatus.OK);
	}

	/**
	 * Returns every Jira issue id linked to a step without paging, as {"issuesIds": [...]}. This
	 * shape lets a client test membership without loading full link entities.
	 */
	@ApiOperation(value = "Get all linked jira Issues by test run test case step id")
	@GetMapping(value = "/jira-issues/test-case-step/{id}/all", produces = "application/json")
	public ResponseEntity getLinkedJiraIssuesForSelectedTestRunTestCaseStep(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCaseStep testRunTestCaseStep;
		try {
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG",
							"VIEW_TEST_RUN"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<TestRunTestCaseStepJiraIssue> linkedJiraIssues = this.testRunTestCaseService
				.getAllLinkedJiraIssuesByTestRunTestCaseStep(testRunTestCaseStep);

		// Only the numeric issue ids are kept; link ids, the Jira project and the link type are
		// dropped.
		HashMap<String, Object> response = buildAllJiraLinkedIssuesMap(linkedJiraIssues);
		return new ResponseEntity(response, HttpStatus.OK);
	}

	/**
	 * Returns only the Jira link count for a step under the key total, counted by the step id.
	 */
	@ApiOperation(value = "Get linked jiraIssues Number by test run test case step id")
	@GetMapping(value = "/jira-issues/test-case-step/{id}/count", produces = "application/json")
	public ResponseEntity getLinkedJiraIssuesCountForSelectedTestRunTestCaseStep(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		TestRunTestCaseStep testRunTestCaseStep;
		try {
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG",
							"VIEW_TEST_RUN"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		LinkedHashMap<String, Integer> returnedData = new LinkedHashMap<>();
		returnedData.put("total",
				this.testRunTestCaseService.countLinkedJiraIssuesByTestRunTestCaseStep(testRunTestCaseStep.getId()));
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	/**
	 * Creates one Jira link per issue id on the given step, all sharing one link type and the
	 * JiraProject resolved from the request. Links are written one by one inside the loop, and the
	 * response is only a LINK_CREATED message, not the created records.
	 */
	@ApiOperation(value = "Link jiraIssue to test run test case step")
	@PostMapping(value = "/jira-issues/test-case-step/{id}/link", produces = "application/json")
	public ResponseEntity linkTestRunTestCaseStepToJiraIssue(@PathVariable String id,
			@RequestBody LinkJiraIssuesData linkJiraIssuesData) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// Only the issue id list is checked up front; the link type id is first read when it is
		// parsed below.
		if (linkJiraIssuesData.getIssuesIds() == null || linkJiraIssuesData.getIssuesIds().isEmpty()) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		try {
			TestRunTestCaseStep testRunTestCaseStep;
			testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));

			if (testRunTestCaseStep == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			/* check if user has a valid account */
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,

					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
					this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// The link type must exist and its linkType must equal JIRA_LINK ignoring case, the
			// reverse of the ticket-link rule.
			TopicLinkType topicLinkType = this.topicLinkTypeService
					.get(UUID.fromString(linkJiraIssuesData.getTopicLinkTypeId()));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.JIRA_LINK.name())) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicControllerResponseMessages.INVALID_TOPIC_LINK_TYPE.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_IS_NOT_JIRA_TYPE
								.name()),
						HttpStatus.NOT_FOUND);
			}
			// The JiraProject is looked up by the request's Jira project id, scoped to the Jira
			// connection project of the step's project. This call reads the step's project's Jira
			// connection project, so that project must have one.
			JiraProject jiraProject = this.jiraProjectService.getByJiraProjectIdAndJiraConnectionProject(
					linkJiraIssuesData.getJiraProjectId(),
					testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getJiraConnectionProject()
					.getId());
			// Each issue id becomes a new link carrying the id, the Jira project, the step, the
			// connected user as creator, and the link type. Ids are not checked against existing
			// links here.
			for (Long issueid : linkJiraIssuesData.getIssuesIds()) {
				this.testRunTestCaseService.createTestRunTestCaseStepJiraIssue(
						new TestRunTestCaseStepJiraIssue(issueid, jiraProject, testRunTestCaseStep, connectedUser, topicLinkType));
			}
			// Returns 201 with a message body once every issue id has been stored.
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.LINK_CREATED.name()),
					HttpStatus.CREATED);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Removes one Jira issue link, addressed by the id of the link record. The caller needs
	 * MANAGE_TEST_CASE_EXECUTION or MANAGE_BACKLOG on the link's project.
	 */
	@ApiOperation(value = "Unlink jira issue  from test Run TestCase Step")
	@DeleteMapping(value = "/jira-issues/{id}/unlink", produces = "application/json")
	public ResponseEntity unlinkJiraIssueFromTestRunTestCaseStep(@PathVariable String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TestRunTestCaseStepJiraIssue testRunTestCaseStepJiraIssue;
		try {
			testRunTestCaseStepJiraIssue = this.testRunTestCaseService
					.getTestRunTestCaseJiraIssueById(UUID.fromString(id));
			if (testRunTestCaseStepJiraIssue == null) {
				return new ResponseEntity(new MessageResponseData(
						TestRunControllerResponseMessages.LINKED_JIRA_ISSUE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					testRunTestCaseStepJiraIssue.getTestRunTestCaseStep().getTestRunTestCase().getTestRun()
					.getProject().getAccount(),
					this.projectService.getAssignedUserByProjectAndUser(testRunTestCaseStepJiraIssue
							.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// The link is removed only after the lookup and the rights check have both passed.
			this.testRunTestCaseService.unlinkTestRunTestCaseStepJiraIssue(testRunTestCaseStepJiraIssue);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(new MessageResponseData(
				TestRunControllerResponseMessages.JIRA_ISSUE_UNLINKED_SUCCESSFULLY.name()),
				HttpStatus.OK);
	}

	/**
	 * Collects the issue id of each link, in list order, into a one-key map. An empty input yields
	 * {"issuesIds": []}, not an empty map.
	 */
	private HashMap<String, Object> buildAllJiraLinkedIssuesMap(List<TestRunTestCaseStepJiraIssue> linkedJiraIssues) {
		List<Long> issuesIds = new ArrayList<>();

		HashMap<String, Object> response = new HashMap<String, Object>();
		for (TestRunTestCaseStepJiraIssue linkedIssue : linkedJiraIssues) {
			issuesIds.add(linkedIssue.getIssueId());
		}
		response.put("issuesIds", issuesIds);
		return response;

	}

	/**
	 * Wraps the service call that removes a ticket link; it adds no checks of its own.
	 */
	private void unlinkTicket(TestRunTestCaseStepTicket testRunTestCaseStepTicket) {

		this.testRunTestCaseService.unlinkTestRunTestCaseStepTicket(testRunTestCaseStepTicket);
	}

	/**
	 * Turns stored ticket links into response entries, in input order. For each link it resolves
	 * the link type's icon, decides whether the ticket item carries selected fields or list-view
	 * columns, computes the two privacy flags, and takes the link type title in the connected
	 * user's account language. It throws MisconfigurationException and the crypto exceptions,
	 * which the calling endpoints catch or declare.
	 */
	private List<LinkedTicketData> buildLinkedTicketsDataList(List<TestRunTestCaseStepTicket> linkedTickets,
			final User connectedUser) throws MisconfigurationException, InvalidKeyException,
			UnsupportedEncodingException, NoSuchAlgorithmException {
		List<LinkedTicketData> returnedList = new ArrayList<LinkedTicketData>();
		for (TestRunTestCaseStepTicket testRunTestCaseStepTicket : linkedTickets) {
			TopicLinkType topicLinkType = testRunTestCaseStepTicket.getTopicLinkType();
			Avatar avatar = topicLinkType.getAvatar();
			// The icon path is computed for every link, whether the link type has an avatar or
			// only an icon.
			String iconPath = this.topicLinkTypeController.getAvatarPath(avatar, topicLinkType);
			String mediaId = null;
			String avatarKey = null;
			// Exactly one of avatarKey and mediaId is set: the avatar key when the link type has
			// an avatar, otherwise the id of its icon.
			if (avatar != null) {
				avatarKey = topicLinkType.getAvatar().getKey();
			} else {
				mediaId = topicLinkType.getIcon().getId().toString();
			}
			List<TopicField> topicFields = new ArrayList<>();
			List<TopicListViewColumn> topicCols = new ArrayList<>();
			// A super administrator with no assignment to the ticket's project has no list-view
			// configuration there, so fields are taken from the project's screens. Everyone else,
			// including an assigned super administrator, gets backlog list-view columns instead.
			if (connectedUser.isSuperAdministrator() && this.projectService
					.getAssignedUserByProjectAndUser(
							testRunTestCaseStepTicket.getTopicTicket().getProject().getId(),
							connectedUser.getId()) == null) {
				// Picks the topic screen of the first project-menu category screen whose topic
				// type matches the ticket's topic type. When none matches, topicFields stays
				// empty.
				TopicScreen topicTypeScreenSelected = testRunTestCaseStepTicket.getTopicTicket()
						.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream()
						.filter(s -> s.getTopicTypeScreen().getTopicType()
								.isEqualTo(testRunTestCaseStepTicket.getTopicTicket().getTopicType()))
						.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
						.map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);

				if (topicTypeScreenSelected != null) {
					// These are the ids of the field types that are mandatory for the ticket's
					// topic type category, used as a whitelist below.
					List<UUID> mandatoryFieldTypes = this.topicTypeService
							.getMandatoryTopicFieldTypesByCategory(
									testRunTestCaseStepTicket.getTopicTicket().getTopicType()
									.getTopicTypeCategory())
							.stream().map(AbstractEntity::getId).collect(Collectors.toList());
					// Keeps the visible screen fields whose type is mandatory, plus any
					// PROJECT_USER_LIST_SINGLE_CHOICE field even when it is not mandatory.
					topicFields = topicTypeScreenSelected.getVisibleTopicFields().stream()
							.filter(field -> QacoverageUtils.checkItemInList(field.getFieldType().getId(),
									mandatoryFieldTypes)
									|| field.getFieldType().getName().equalsIgnoreCase(
											TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
							.collect(Collectors.toList());
				}
			} else {
				// The columns are requested for the BACKLOG category by its plain name, with the
				// license type and machine id passed along.
				topicCols = this.topicListViewService.getTopicsListViewColumns(connectedUser,
						TopicCategories.BACKLOG.name(), testRunTestCaseStepTicket.getTopicTicket().getProject(),
						this.licenseConfig.getLicenseType(), this.licenseConfig.getOriginalMachineId());
			}

			// A ticket with no private users counts as public, and the private flag is then false.
			// With private users, the private flag follows isPrivateFor for the connected user. So
			// the two flags are never both true.
			boolean isPrivateForConnectedUser = (!testRunTestCaseStepTicket.getTopicTicket().getTopicPrivateUsers()
					.isEmpty() && testRunTestCaseStepTicket.getTopicTicket().isPrivateFor(connectedUser));
			boolean isPublic = testRunTestCaseStepTicket.getTopicTicket().getTopicPrivateUsers().isEmpty();
			// Each entry carries the link record's id, so a client can pass it straight to the
			// unlink endpoint.
			returnedList
			.add(new LinkedTicketData(testRunTestCaseStepTicket.getId().toString(), this.topicController
					.buildTopicDataItem(testRunTestCaseStepTicket.getTopicTicket(), connectedUser, true,
							true, topicFields, topicCols, false),
					iconPath, avatarKey, mediaId, topicLinkType.getColor(),
					topicLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode())
					.getTitle(),
					isPrivateForConnectedUser, isPublic));
		}
		return returnedList;
	}

	/**
	 * Stores one link per ticket, in list order, through the service, and returns the created
	 * records. It assumes the caller has already validated every ticket and the link type.
	 */
	private List<TestRunTestCaseStepTicket> linkTicket(TestRunTestCaseStep testRunTestCaseStep,
			List<Topic> ticketsToLink, TopicLinkType topicLinkType, User connectedUser) {
		List<TestRunTestCaseStepTicket> returnedList = new ArrayList<TestRunTestCaseStepTicket>();
		for (Topic ticket : ticketsToLink) {

			// Each ticket is stored as its own service call, with the connected user passed as
			// creator.
			returnedList.add(this.testRunTestCaseService.linkTicketToStep(testRunTestCaseStep, ticket,
					connectedUser, topicLinkType));
		}
		return returnedList;
	}

}
