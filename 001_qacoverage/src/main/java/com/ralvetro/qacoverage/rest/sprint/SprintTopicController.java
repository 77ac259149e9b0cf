/*
 * Serves REST endpoints under /sprint-topic that list, add, move and remove the topics linked to a
 * sprint, and turns topics into the TopicData responses those lists return. Each endpoint resolves
 * the sprint or sprint topic from a UUID path value and checks the connected user's permissions.
 * Most endpoints also check project assignment and that the account allows the SPRINT topic
 * category before calling a private helper. Position inside a sprint is an integer order on each
 * sprint topic, and adds, moves and deletes shift neighbouring orders through the reorder helpers
 * where needed. Adding and removing write SprintTopicHistorization records, adding also writes a
 * TopicFieldHistory entry, and a malformed UUID surfaces as IllegalArgumentException, which
 * becomes a 400 INVALID_DATA response.
 */
package com.ralvetro.qacoverage.rest.sprint;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintStatuses;
import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterUser;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateNewIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateOldIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.dto.MoveSprintTopicData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintTopicData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintTopicDataList;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintTopicPatchData;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintTopicPostData;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.TopicController;
import com.ralvetro.qacoverage.rest.topic.dto.AzureLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.JiraLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldAssigneeData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldScriptData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.sprint.filter.SprintFilterService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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

/**
 * Endpoints are open to any origin through CrossOrigin("*"). Access control is left to the
 * per-request checks in each method, which all start from the user named in the current security
 * context.
 */
@RestController
@RequestMapping(value = "/sprint-topic")
@CrossOrigin("*")
@Api(value = "/sprint-topic")
public class SprintTopicController {
	/**
	 * License settings consulted on almost every request: the license type decides whether a
	 * category name is compared in plain form or after LicenseValuesCryptor.sha1Encode keyed with
	 * the original machine id.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;
	@Autowired
	private UserService userService;
	@Autowired
	private SprintService sprintService;
	@Autowired
	private ProjectMenuSchemaService projectMenuService;
	/**
	 * Another controller, reused here for shared topic helpers: forcing a topic's updated-at
	 * value, building user avatar paths, building status data and reading used test result
	 * statuses.
	 */
	@Autowired
	private TopicController topicController;
	/**
	 * Source of the ftp_host_url and ftp_folder_path parameters that every avatar URL in this
	 * class is built from.
	 */
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private TopicService topicService;
	/**
	 * Used only to tell whether a backlog topic is linked to any test-run test case.
	 */
	@Autowired
	private TestRunTestCaseService testRunTestCaseService;
	@Autowired
	private ProjectService projectService;
	/**
	 * Account name under which the FTP system parameters are looked up, whatever account the topic
	 * itself belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	@Autowired
	private SprintFilterService sprintFilterService;
	/**
	 * Reads and extends the column-to-status mappings of a sprint setting in
	 * getTopicSprintStatusColumnCategory.
	 */
	@Autowired
	private SprintColumnService sprintColumnService;
	@Autowired
	private TopicTypeService topicTypeService;
	/**
	 * Supplies field titles per language, with the first stored title as fallback.
	 */
	@Autowired
	private TopicFieldService topicFieldService;
	/**
	 * Resolves a possibly encoded category name to its TopicCategory entity for the category
	 * listings.
	 */
	@Autowired
	private TopicCategoryService topicCategoryService;
	/**
	 * Used only for debug output in checkSprintTopicWithFilter.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SprintTopicController.class);
	/**
	 * Writes the TOPIC_EDITION field history entry created each time a topic is added to a sprint.
	 */
	@Autowired
	private TopicFieldHistoyService topicFieldHistoyService;

	/**
	 * Returns one page of the sprint's topics as a SprintTopicDataList with a total count,
	 * optionally narrowed by a search keyword and a saved sprint filter. All checks run in one try
	 * block, so a malformed UUID in id or filterId becomes a 400. The list is built after the
	 * block, once the sprint exists and the caller may see it.
	 */
	@ApiOperation(value = "Get All topics by sprint ")
	@GetMapping("/sprint/{id}")
	public ResponseEntity getAllTopicsBySprint(@PathVariable String id, @RequestParam(required = true) int page,
			@RequestParam(required = true) int limit, @RequestParam(required = false) String search,
			@RequestParam(required = false) String filterId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The user is looked up by the username from the security context, and every later check
		// compares against this entity.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Sprint sprint = null;
		try {
			// UUID.fromString throws IllegalArgumentException for a malformed id, and the catch
			// below answers it with 400 INVALID_DATA instead of a server error.
			sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// checkUserAuthorization returns null when the user may proceed, or else a ready error
			// response. Here either MANAGE_SPRINT or VIEW_SPRINT is accepted, judged against the
			// sprint's account and the user's assignment to the sprint's project.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null)
				return userAccountValidity;

			// Super administrators skip this membership test. Anyone else must appear among the
			// project's assigned users, compared by entity id, or gets 401 USER_NOT_ASSIGNED.
			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkItemInList(connectedUser.getId(),
							sprint.getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
						HttpStatus.UNAUTHORIZED);

			// CHECK TOPIC TYPE CATEGORY IS SPRINT
			String topicCategory = TopicCategories.SPRINT.name();
			// For ON_PREMISE licenses, the account's category list is checked against the SPRINT
			// name after encoding with the original machine id. The plain enum name is compared
			// only for other license types.
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
					// If encoding fails, the stack trace is printed and the check below runs with
					// the unencoded name.
					e.printStackTrace();
				}
			// An account without the SPRINT category gets 400 WRONG_TOPIC_TYPE_CATEGORY_USED
			// before any sprint topic is read.
			if (!sprint.getProject().getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);
			// filterId is optional. When given, the filter must exist and be public or owned by
			// the connected user; otherwise the response is 404 SPRINT_FILTER_NOT_FOUND, the same
			// as for a missing filter.
			if (!QacoverageUtils.isNullOrEmpty(filterId)) {
				SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
				if (sprintFilter == null
						|| (!sprintFilter.isPublic() && !sprintFilter.getOwner().isEqualTo(connectedUser)))
					return new ResponseEntity(new MessageResponseData(
							SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			// Also catches the IllegalArgumentException from parsing filterId, so a malformed
			// filter id gives the same 400 as a malformed sprint id.
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// page is 1-based here. getSprintTopicsList turns it into the 0-based index the service
		// takes, so page 1 with limit 20 asks for index 0.
		return new ResponseEntity<>(getSprintTopicsList(page, limit, search, filterId, sprint, connectedUser),
				HttpStatus.OK);
	}

	/**
	 * Returns every sprint topic of one topic category, unpaged, as a light map of id and key per
	 * topic plus a total. Passing 0 for page and limit below is what selects that unpaged branch
	 * in getSprintTopicsListByTopicCategory.
	 */
	@ApiOperation(value = "Get All topics by sprint and topic category")
	@GetMapping("/sprint/{id}/{topicCategory}/all")
	public ResponseEntity getAllTopicsBySprintAndTopicCategory(@PathVariable String id,
			@PathVariable String topicCategory)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// The path segment is upper-cased before it is matched against TopicCategories, so
		// 'sprint' and 'SPRINT' are both accepted. Unknown names fail with 400 before the sprint
		// is looked up.
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(
							TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		Sprint sprint = null;

		try {
			sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// Same permission gate as the paged listing: MANAGE_SPRINT or VIEW_SPRINT on the
			// sprint's project.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null)
				return userAccountValidity;

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkItemInList(connectedUser.getId(),
							sprint.getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
						HttpStatus.UNAUTHORIZED);
			// This branch keeps the plain upper-case name only for SAAS and encodes it for every
			// other license type. The SPRINT checks elsewhere encode only for ON_PREMISE. The
			// resulting name is also what getTopicCategoryByName receives later. Encoding errors
			// are not caught here and leave the method as the checked exceptions it declares.
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
							licenseConfig.getOriginalMachineId());
			if (!sprint.getProject().getAccount().topicCategoriesContains(categoryName))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);

			// page and limit of 0 make the helper return a HashMap with keys total and
			// sprintTopics instead of a SprintTopicDataList.
			return new ResponseEntity<>(getSprintTopicsListByTopicCategory(categoryName, sprint, connectedUser, 0, 0),
					HttpStatus.OK);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Paged form of the category listing. Validation is the same as the unpaged one, but page and
	 * limit are passed on so the helper returns full SprintTopicData items. A page or limit of 0
	 * here still falls into the unpaged map response.
	 */
	@ApiOperation(value = "Get   topics by sprint and topic category per page")
	@GetMapping("/sprint/{id}/{topicCategory}")
	public ResponseEntity getAllTopicsBySprintAndTopicCategoryPerPage(@PathVariable String id,
			@PathVariable String topicCategory, @RequestParam(required = true) int page,
			@RequestParam(required = true) int limit)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(
							TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		Sprint sprint = null;

		try {
			sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null)
				return userAccountValidity;

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkItemInList(connectedUser.getId(),
							sprint.getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
						HttpStatus.UNAUTHORIZED);
			// Same license-dependent naming as the unpaged endpoint: plain for SAAS, encoded for
			// any other license type.
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
							licenseConfig.getOriginalMachineId());
			if (!sprint.getProject().getAccount().topicCategoriesContains(categoryName))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);

			return new ResponseEntity<>(
					getSprintTopicsListByTopicCategory(categoryName, sprint, connectedUser, page, limit),
					HttpStatus.OK);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns the single sprint topic that links the given sprint and topic, with full subtopics,
	 * or with subtopics shaped by a saved filter when filterId is given. Sprint and topic are both
	 * looked up before permissions are checked, so a missing one yields 404 whatever the caller's
	 * rights.
	 */
	@ApiOperation(value = "Get sprint topic by sprint and topic")
	@GetMapping("/sprint/{id}/topic/{topicId}")
	public ResponseEntity getSprintTopicsBySprintAndTopic(@PathVariable String id, @PathVariable String topicId,
			@RequestParam(required = false) String filterId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SprintTopic sprintTopic = null;
		try {
			Sprint sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			Topic topic = topicService.get(UUID.fromString(topicId));
			if (topic == null)
				return new ResponseEntity(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null)
				return userAccountValidity;

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkItemInList(connectedUser.getId(),
							sprint.getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
						HttpStatus.UNAUTHORIZED);

			// CHECK TOPIC TYPE CATEGORY IS SPRINT
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
					e.printStackTrace();
				}
			if (!sprint.getProject().getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);

			// The topic may exist yet not be in this sprint, which gives 404
			// SPRINT_TOPIC_NOT_FOUND.
			sprintTopic = sprintService.getTopicSprintBySprintAndTopic(sprint, topic);
			if (sprintTopic == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			if (!QacoverageUtils.isNullOrEmpty(filterId)) {
				SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
				if (sprintFilter == null
						|| (!sprintFilter.isPublic() && !sprintFilter.getOwner().isEqualTo(connectedUser)))
					return new ResponseEntity(new MessageResponseData(
							SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// An empty search string is passed, so subtopics are never narrowed by keyword here; only
		// filterId can narrow them.
		return new ResponseEntity(buildSprintTopicItem(sprintTopic, connectedUser, "", filterId), HttpStatus.OK);
	}

	/**
	 * Links an existing topic to a sprint and places it by the after value: 'first', 'last', or
	 * the id of a sprint topic in the same sprint. All validation runs in the try block, including
	 * removing the topic's link to another open sprint. The new link is saved afterwards and
	 * returned with 201.
	 */
	@ApiOperation(value = "Add topic to sprint ")
	@PostMapping(value = "/sprint/{id}", consumes = "application/json")
	public ResponseEntity addTopicToSprint(@PathVariable String id,
			@RequestBody SprintTopicPostData sprintTopicPostData, @RequestParam(required = false) String filterId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Sprint sprint = null;
		Topic topic;
		try {
			sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// Adding requires MANAGE_SPRINT_TOPICS; the view permissions accepted by the listings
			// are not enough.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT_TOPICS"));
			if (userAccountValidity != null)
				return userAccountValidity;
			topic = topicService.get(UUID.fromString(sprintTopicPostData.getTopicId()));
			// A topic from another account is reported as TOPIC_NOT_FOUND, the same as a missing
			// one.
			if (topic == null || !topic.getAccount().isEqualTo(sprint.getProject().getAccount()))
				return new ResponseEntity(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// check sprint setting
			ProjectMenuSchema projectMenu = sprint.getProject().getProjectMenuSchema();
			// The project's menu schema needs a sprint setting whose sprint sources include the
			// topic's category, or the response is 401 SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.
			// The setting is fetched twice: once for the null test and once for its sources.
			if (projectMenuService.getSprintSetting(projectMenu) == null
					|| projectMenuService.getSprintSetting(projectMenu).getProjectMenuSprintSources().stream()
							.filter(item -> item.getSprintSource().getTopicCategory()
									.isEqualTo(topic.getTopicCategory()))
							.count() == 0)
				return new ResponseEntity(new MessageResponseData(
						SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()),
						HttpStatus.UNAUTHORIZED);
			// A topic already in this sprint is refused with 401 TOPIC_ALREADY_ADDED_UNDER_SPRINT
			// rather than being moved.
			if (sprintService.getTopicSprintBySprintAndTopic(sprint, topic) != null)
				return new ResponseEntity(new MessageResponseData(
						SprintControllerResponseMessages.TOPIC_ALREADY_ADDED_UNDER_SPRINT.name()),
						HttpStatus.UNAUTHORIZED);
			// If the topic is linked to a different sprint, the request is refused when that
			// sprint's status equals COMPLETED, ignoring case. Otherwise the old link is removed
			// after the order gap it leaves is closed.
			SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topic, sprint);
			if (existingSprintTopic != null) {
				if (existingSprintTopic.getSprint().getStatus().equalsIgnoreCase(SprintStatuses.COMPLETED.name()))
					return new ResponseEntity(
							new MessageResponseData(SprintControllerResponseMessages.TOPIC_ALREADY_ADDED_UNDER_ANOTHER_SPRINT_COMPLETED.name()),
							HttpStatus.UNAUTHORIZED);
				else {
					// Neighbours are shifted before the row is deleted. The service delete is
					// called directly, so unlike the private deleteSprintTopic helper, no
					// REMOVED_FROM_SPRINT historization is written for the old sprint.
					reorderTopicsAfterDelete(existingSprintTopic);
					sprintService.deleteSprintTopic(existingSprintTopic);
				}
			}
			// An after value other than 'first' or 'last', in any case, must parse as the UUID of
			// a sprint topic in this sprint. A malformed value becomes 400; an unknown id or one
			// from another sprint gives 404. This check runs after any link to another sprint has
			// already been removed above.
			if (!sprintTopicPostData.getAfter().equalsIgnoreCase("last")
					&& !sprintTopicPostData.getAfter().equalsIgnoreCase("first")
					&& (sprintService.getTopicSprintById(UUID.fromString(sprintTopicPostData.getAfter())) == null
							|| !sprintService.getTopicSprintById(UUID.fromString(sprintTopicPostData.getAfter()))
									.getSprint().isEqualTo(sprint)))
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Saved outside the try block; the after value was already parsed and checked above, so
		// the UUID parse inside saveNewSprintTopic sees a valid id.
		SprintTopic newSprintTopic = saveNewSprintTopic(topic, sprint, connectedUser,
				sprintTopicPostData.getAfter());
		return new ResponseEntity(buildSprintTopicItem(newSprintTopic, connectedUser, "", filterId), HttpStatus.CREATED);
	}

	/**
	 * Moves a sprint topic within its own sprint. 'first' and 'last' use their own helpers. Any
	 * other after value names the sprint topic to take the place of, and comparing the two orders
	 * picks the direction.
	 */
	@ApiOperation(value = "Move a Topic in sprint")
	@PatchMapping(value = "/move/{sprintTopicId}", consumes = "application/json")
	public ResponseEntity moveSprintTopic(@PathVariable String sprintTopicId,
			@RequestBody MoveSprintTopicData moveSprintTopicData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SprintTopic sprintTopic = null;
		SprintTopic afterSprintTopic = null;
		try {
			sprintTopic = sprintService.getTopicSprintById(UUID.fromString(sprintTopicId));
			if (sprintTopic == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// Permission is judged against the sprint topic's own sprint and project, and
			// MANAGE_SPRINT_TOPICS is required.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintTopic.getSprint().getProject().getAccount(),
					projectService.getAssignedUserByProjectAndUser(sprintTopic.getSprint().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT_TOPICS"));
			if (userAccountValidity != null)
				return userAccountValidity;
			if (moveSprintTopicData.getAfter().equalsIgnoreCase("first"))
				reorderTopicAfterMoveToFirst(sprintTopic);
			else if (moveSprintTopicData.getAfter().equalsIgnoreCase("last"))
				reorderTopicAfterMoveToLast(sprintTopic);
			else {
				// A malformed target id throws inside UUID.fromString and is answered with 400
				// INVALID_DATA.
				afterSprintTopic = sprintService.getTopicSprintById(UUID.fromString(moveSprintTopicData.getAfter()));
				if (afterSprintTopic == null)
					return new ResponseEntity(
							new MessageResponseData(
									SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				// The target must belong to the same sprint. A mismatch is answered with 400 and
				// the INVALID_USER_ACCOUNT message.
				if (!afterSprintTopic.getSprint().isEqualTo(sprintTopic.getSprint()))
					return new ResponseEntity(
							new MessageResponseData(SprintControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				// A current order higher than the target's goes to reorderTopicDownMove, where
				// neighbours rise by one; anything else goes to reorderTopicUpMove, where
				// neighbours drop by one. For example, order 5 after order 2 takes the down branch
				// and order 2 after order 4 the up branch. Equal orders, when the topic is its own
				// target, take the up branch.
				if (sprintTopic.getOrder() > afterSprintTopic.getOrder())
					reorderTopicDownMove(sprintTopic, afterSprintTopic);
				else
					reorderTopicUpMove(sprintTopic, afterSprintTopic);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_MOVED.name()),
				HttpStatus.OK);
	}
	
	/**
	 * Removes a topic from its sprint after the permission, assignment and SPRINT-category checks.
	 * The private deleteSprintTopic overload does the work, which also records REMOVED_FROM_SPRINT
	 * and closes the order gap.
	 */
	@ApiOperation(value = "Delete Sprint topic")
	@DeleteMapping("/{sprintTopicId}")
	public ResponseEntity deleteSprintTopic(@PathVariable String sprintTopicId) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SprintTopic sprintTopic = null;
		try {
			sprintTopic = sprintService.getTopicSprintById(UUID.fromString(sprintTopicId));
			if (sprintTopic == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintTopic.getSprint().getProject().getAccount(),
					projectService.getAssignedUserByProjectAndUser(sprintTopic.getSprint().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT_TOPICS"));
			if (userAccountValidity != null)
				return userAccountValidity;
			// Project assignment is checked in a nested block here, and super administrators skip
			// it as in the other endpoints.
			if (!connectedUser.isSuperAdministrator()) {
				if (!QacoverageUtils.checkItemInList(connectedUser.getId(),
						sprintTopic.getSprint().getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
								.map(AbstractEntity::getId).collect(Collectors.toList())))
					return new ResponseEntity(
							new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
							HttpStatus.UNAUTHORIZED);
			}

			// CHECK TOPIC TYPE CATEGORY IS SPRINT
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
					e.printStackTrace();
				}
			if (!sprintTopic.getSprint().getProject().getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);
			deleteSprintTopic(sprintTopic, connectedUser);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (DataIntegrityViolationException e) {
			// A DataIntegrityViolationException from the persistence layer during the delete, such
			// as a constraint violation, becomes 401 SPRINT_TOPIC_USED.
			return new ResponseEntity(
					new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_DELETED.name()),
				HttpStatus.OK);
	}
	
	/**
	 * Reports whether the sprint topic for the given sprint and topic matches a saved filter, as a
	 * one-entry JSON object sprintTopicInFilter: true or false. filterId is a required path
	 * segment here, so the filter lookup runs on every call.
	 */
	@ApiOperation(value = "Get sprint topic by sprint and topic")
	@GetMapping("/sprint/{id}/topic/{topicId}/filter/{filterId}")
	public ResponseEntity checkSprintTopicUsingFilter(@PathVariable String id, @PathVariable String topicId,
			@PathVariable String filterId ) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Sprint sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			Topic topic = topicService.get(UUID.fromString(topicId));
			if (topic == null)
				return new ResponseEntity(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null)
				return userAccountValidity;

			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkItemInList(connectedUser.getId(),
							sprint.getProject().getAssignedUsers().stream().map(ProjectUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
						HttpStatus.UNAUTHORIZED);

			// CHECK TOPIC TYPE CATEGORY IS SPRINT
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
					e.printStackTrace();
				}
			if (!sprint.getProject().getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);

			SprintTopic sprintTopic = sprintService.getTopicSprintBySprintAndTopic(sprint, topic);
			if (sprintTopic == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// A malformed filter id gives 400. A missing filter, or a private one owned by someone
			// else, gives 404.
			SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
			if (sprintFilter == null
					|| (!sprintFilter.isPublic() && !sprintFilter.getOwner().isEqualTo(connectedUser)))
				return new ResponseEntity(new MessageResponseData(
						SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			// checkSprintTopicWithFilter requires, for each criterion the filter sets, that both
			// the parent topic and at least one subtopic match.
			boolean sprintTopicInFilter = checkSprintTopicWithFilter(sprintTopic, sprintFilter, connectedUser);
			LinkedHashMap<String, Boolean> returnedData = new LinkedHashMap<String, Boolean>();
			returnedData.put("sprintTopicInFilter", sprintTopicInFilter);		
			return new ResponseEntity(returnedData, HttpStatus.OK);
		} 
		catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	
	/**
	 * Applies a batch to one sprint: all additions first, then all removals. Each added topic
	 * passes the same checks as addTopicToSprint and is placed at 'first'; each removed topic must
	 * already be in this sprint. Both loops stop at the first failing id and return its error,
	 * after the entries before it have already been saved or removed.
	 */
	@ApiOperation(value = "Add/remove topics to sprint ")
	@PatchMapping(value = "/sprint/{id}", consumes = "application/json")
	public ResponseEntity editSprintTopics(@PathVariable String id,
			@RequestBody SprintTopicPatchData sprintTopicPatchData)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Sprint sprint = sprintService.get(UUID.fromString(id));
			if (sprint == null)
				return new ResponseEntity(
						new MessageResponseData(SprintControllerResponseMessages.SPRINT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprint.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprint.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT_TOPICS"));
			if (userAccountValidity != null)
				return userAccountValidity;

			// CHECK TOPIC TYPE CATEGORY IS SPRINT
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
					e.printStackTrace();
				}
			if (!sprint.getProject().getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);
			// ADD TOPICS
			for (String topicToAddId : sprintTopicPatchData.getTopicsToAdd()) {
				// An id that is not a UUID ends the whole request with 400 through the outer
				// catch.
				Topic topic = topicService.get(UUID.fromString(topicToAddId));
				if (topic == null || !topic.getAccount().isEqualTo(sprint.getProject().getAccount()))
					return new ResponseEntity(
							new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				// check sprint setting
				ProjectMenuSchema projectMenu = sprint.getProject().getProjectMenuSchema();
				if (projectMenuService.getSprintSetting(projectMenu) == null
						|| projectMenuService.getSprintSetting(projectMenu).getProjectMenuSprintSources().stream()
								.filter(item -> item.getSprintSource().getTopicCategory()
										.isEqualTo(topic.getTopicCategory()))
								.count() == 0)
					return new ResponseEntity(new MessageResponseData(
							SprintControllerResponseMessages.SPRINT_SETTING_NOT_CONFIGURED_TO_THIS_MENU.name()),
							HttpStatus.UNAUTHORIZED);
				if (sprintService.getTopicSprintBySprintAndTopic(sprint, topic) != null)
					return new ResponseEntity(new MessageResponseData(
							SprintControllerResponseMessages.TOPIC_ALREADY_ADDED_UNDER_SPRINT.name()),
							HttpStatus.UNAUTHORIZED);
				SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topic, sprint);
				if (existingSprintTopic != null) {
					if (existingSprintTopic.getSprint().getStatus().equalsIgnoreCase(SprintStatuses.COMPLETED.name()))
						return new ResponseEntity(
								new MessageResponseData(SprintControllerResponseMessages.TOPIC_ALREADY_ADDED_UNDER_ANOTHER_SPRINT_COMPLETED.name()),
								HttpStatus.UNAUTHORIZED);
					else {
						reorderTopicsAfterDelete(existingSprintTopic);
						sprintService.deleteSprintTopic(existingSprintTopic);
					}
				}
				// Each added topic is placed with after 'first', so several additions each pass
				// through reorderTopicAfterMoveToFirst in request order.
				this.saveNewSprintTopic(topic, sprint, connectedUser, "first");
			}
			// REMOVE TOPICS
			for (String topicToRemoveId : sprintTopicPatchData.getTopicsToRemove()) {
				// A removal looks up the topic and then its link to this sprint. A topic that is
				// not linked here gives 404 SPRINT_TOPIC_NOT_FOUND.
				Topic topic = topicService.get(UUID.fromString(topicToRemoveId));
				if (topic == null)
					return new ResponseEntity(
							new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				SprintTopic sprintTopic = sprintService.getTopicSprintBySprintAndTopic(sprint, topic);
				if (sprintTopic == null)
					return new ResponseEntity(
							new MessageResponseData(SprintControllerResponseMessages.SPRINT_TOPIC_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				// Removal goes through the private helper, so each removed topic gets a
				// REMOVED_FROM_SPRINT historization and its followers are shifted.
				deleteSprintTopic(sprintTopic, connectedUser);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.SPRINT_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Removes one sprint topic in three steps: shift the following topics' orders down, write a
	 * REMOVED_FROM_SPRINT historization with the topic's current status, then delete. The
	 * historization is built before the delete, while the sprint topic still leads to its topic
	 * and sprint.
	 */
	private void deleteSprintTopic(SprintTopic sprintTopic, User connectedUser) {
		reorderTopicsAfterDelete(sprintTopic);
		sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(sprintTopic.getTopic(),
				sprintTopic.getSprint(), SprintTopicHistorizationActions.REMOVED_FROM_SPRINT.name(), connectedUser,
				topicService.getTopicFieldStatusValue(sprintTopic.getTopic()).getTopicFieldStatus()));
		sprintService.deleteSprintTopic(sprintTopic);
	}

	/**
	 * Converts each sprint topic to SprintTopicData in list order, skipping entries whose topic is
	 * null; an empty input gives an empty list.
	 */
	private List<SprintTopicData> buildSprintTopicsListData(List<SprintTopic> sprintTopics, User connectedUser,
			String search, String filterId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<SprintTopicData> returnedList = new ArrayList<SprintTopicData>();
		for (SprintTopic sprintTopic : sprintTopics) {
			if (sprintTopic.getTopic() != null)
				returnedList.add(buildSprintTopicItem(sprintTopic, connectedUser, search, filterId));
		}
		return returnedList;
	}

	/**
	 * Builds the SprintTopicData for one sprint topic. With a filter id, the filtered builder
	 * handles it entirely. Otherwise the parent topic is built with mandatory fields only, and all
	 * its subtopics are included, narrowed by search when one is given.
	 */
	private SprintTopicData buildSprintTopicItem(SprintTopic sprintTopic, User connectedUser, String search,
			String filterId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// filter module
		if (!QacoverageUtils.isNullOrEmpty(filterId))
			return buildFilteredSprintTopicItem(sprintTopic, search, filterId, connectedUser);
		TopicData topic = buildTopicDataItem(sprintTopic.getTopic(), connectedUser, true, true);
		List<TopicData> subTopics = new ArrayList<>();
		// A subtopic matches the keyword when its key contains the upper-cased search, or its
		// title contains the search ignoring case. For example, 'ab-1' matches key 'AB-12', and
		// 'page' matches title 'Login Page'.
		if (search != null && !search.isEmpty())
			subTopics = buildTopicsDataList(
					sprintTopic.getTopic().getSubTopics().stream()
							.filter(subTopic -> subTopic.getKey().contains(search.toUpperCase()) || topicService
									.getTitle(subTopic).toLowerCase().contains(search.toLowerCase()))
							.collect(Collectors.toList()),
					connectedUser, true);
		else
			subTopics = buildTopicsDataList(sprintTopic.getTopic().getSubTopics(), connectedUser, true);
		// The order returned is the sprint topic's stored position value, not its index in the
		// returned list.
		return new SprintTopicData(sprintTopic.getId().toString(), topic, sprintTopic.getOrder(), subTopics);
	}

	/**
	 * Creates the link between a topic and a sprint and positions it. The link is saved first at
	 * the sprint's last order plus one, then moved according to after. It also writes
	 * TOPIC_EDITION field history with the previous sprint ids as old values and this sprint's id
	 * as the new value, refreshes the topic's updated-at value, and records ADDED_TO_SPRINT.
	 */
	private SprintTopic saveNewSprintTopic(Topic topic, Sprint sprint, User user, String after) {
		List<TopicFieldHistoryUpdateNewIdValue> topicFieldHistoryUpdateNewIdValues = new ArrayList<TopicFieldHistoryUpdateNewIdValue>();
		List<TopicFieldHistoryUpdateOldIdValue> topicFieldHistoryUpdateOldIdValues = new ArrayList<TopicFieldHistoryUpdateOldIdValue>();
		// Old sprint ids are collected before the new link is saved, so the history holds what the
		// topic's sprint list showed before this call.
		topic.getTopicSelectedSprints()
				.forEach(item -> topicFieldHistoryUpdateOldIdValues
						.add(new TopicFieldHistoryUpdateOldIdValue(item.getSprint().getId())));
		// If the sprint's last order is 4, the new link is saved with order 5 before any
		// repositioning.
		SprintTopic sprintTopic = sprintService
				.saveSprintTopic(new SprintTopic(sprintService.getLastTopicOrderBySprint(sprint) + 1, topic, sprint));
		topicFieldHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(sprint.getId()));
		topicFieldHistoyService
				.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
						topicFieldHistoryUpdateOldIdValues, topicFieldHistoryUpdateNewIdValues));
		// 'last' needs no further step, because the appended order already places it. 'first' and
		// an id reuse the move helpers. An id is not re-checked here; the shown callers pass
		// either 'first' or an id already validated.
		if (after.equalsIgnoreCase("first"))
			reorderTopicAfterMoveToFirst(sprintTopic);
		else if (!after.equalsIgnoreCase("last")) {
			SprintTopic afterSprintTopic = sprintService.getTopicSprintById(UUID.fromString(after));
			if (sprintTopic.getOrder() > afterSprintTopic.getOrder())
				reorderTopicDownMove(sprintTopic, afterSprintTopic);
			else
				reorderTopicUpMove(sprintTopic, afterSprintTopic);
		}
		// The topic's updated-at value is refreshed through TopicController after the link and any
		// reordering have been saved.
		topicController.forceUpdatedAtTopicValue(topic);
		sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprint,
				SprintTopicHistorizationActions.ADDED_TO_SPRINT.name(), user,
				topicService.getTopicFieldStatusValue(sprintTopic.getTopic()).getTopicFieldStatus()));
		return sprintTopic;
	}

	/**
	 * Chooses among four pairs of service queries by whether a filter and a search keyword are
	 * present. Each pair is a count for the total and a page query for the items. Only sprint
	 * topics whose category is among the project's sprint sources are considered.
	 */
	private SprintTopicDataList getSprintTopicsList(int page, int limit, String search, String filterId, Sprint sprint,
			User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Turns the 1-based page from the request into the 0-based index the service queries take;
		// page 3 becomes 2.
		int selectedPage = (page - 1);
		int total = 0;
		// Allowed category ids come from the first sprint setting of the project's menu schema,
		// read by index 0, so at least one sprint setting must exist.
		List<UUID> supportedTopicCategories = sprint.getProject().getProjectMenuSchema()
				.getProjectMenuSprintSetting().get(0).getProjectMenuSprintSources().stream()
				.map(item -> item.getSprintSource().getTopicCategory().getId()).collect(Collectors.toList());
		List<SprintTopicData> sprintTopicDatas;
		if (!QacoverageUtils.isNullOrEmpty(filterId)) {
			List<SprintTopic> sprintTopics;
			if (!QacoverageUtils.isNullOrEmpty(search)) {
				total = sprintService.countAllSprintTopicsUsingFilterAndKeyword(sprint, filterId, search,
						supportedTopicCategories);
				sprintTopics = sprintService.getAllPerPageAndFilterAndKeyword(sprint, selectedPage, limit, filterId,
						search, supportedTopicCategories);
			} else {
				total = sprintService.countAllUsingFilter(sprint, filterId, supportedTopicCategories);
				sprintTopics = sprintService.getAllPerPageAndFilter(sprint, selectedPage, limit, filterId,
						supportedTopicCategories);
			}
			// Filtered results go through prepareFilteredTopics, so the filter also narrows each
			// item's subtopics, not only the sprint topics the service selected.
			sprintTopicDatas = prepareFilteredTopics(sprintTopics, search, filterId, connectedUser);
		} else {
			List<SprintTopic> sprintTopics;
			if (!QacoverageUtils.isNullOrEmpty(search)) {
				total = sprintService.countAllByKeyword(sprint, search, supportedTopicCategories);

				sprintTopics = sprintService.getAllPerPageAndKeyword(sprint, selectedPage, limit, search,
						supportedTopicCategories);
			} else {
				total = sprintService.countAll(sprint, supportedTopicCategories);
				sprintTopics = sprintService.getAllPerPage(sprint, selectedPage, limit, supportedTopicCategories);
			}
			// A null filter id makes buildSprintTopicItem take its unfiltered path, with the
			// search applied to subtopics.
			sprintTopicDatas = buildSprintTopicsListData(sprintTopics, connectedUser, search, null);
		}
		return new SprintTopicDataList(total, sprintTopicDatas);
	}

	/**
	 * Lists the sprint topics of one category. The given name may be encoded. It is resolved to a
	 * TopicCategory entity by name, and only that entity's id goes to the service. The return type
	 * is Object because the two branches produce different shapes.
	 */
	private Object getSprintTopicsListByTopicCategory(String topicCategory, Sprint sprint, User connectedUser, int page,
			int limit) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		int selectedPage = (page - 1);
		int total = 0;
		TopicCategory topicCategorySupported = topicCategoryService.getTopicCategoryByName(topicCategory);
		// A page or limit of 0 selects the unpaged branch. It takes the total from the size of the
		// full list and returns only id and key per topic.
		if (page == 0 || limit == 0) {
			List<SprintTopic> sprintTopics = sprintService.getAllByTopicCategory(sprint,
					List.of(topicCategorySupported.getId()));
			total = sprintTopics.size();
			HashMap<String, Object> returnedData = new HashMap<String, Object>();
			List<HashMap<String, String>> sprintTopicDatas = new ArrayList<HashMap<String, String>>();
			for (SprintTopic sprintTopic : sprintTopics) {
				HashMap<String, String> topicData = new HashMap<String, String>();
				topicData.put("id", sprintTopic.getTopic().getId().toString());
				topicData.put("key", sprintTopic.getTopic().getKey());
				sprintTopicDatas.add(topicData);
			}
			returnedData.put("total", total);
			returnedData.put("sprintTopics", sprintTopicDatas);
			return returnedData;
		} else {
			// Paged branch: a separate count query gives the total. For example, with 45 matches
			// and limit 20, page 3 (index 2) would hold the last 5 while total reports 45.
			List<SprintTopic> sprintTopics = sprintService.getAllByTopicCategoryPerPage(sprint,
					List.of(topicCategorySupported.getId()), selectedPage, limit);
			total = sprintService.countAllByTopicCategory(sprint, List.of(topicCategorySupported.getId()));
			List<SprintTopicData> sprintTopicDatas = buildSprintTopicsListData(sprintTopics, connectedUser, null, null);

			return new SprintTopicDataList(total, sprintTopicDatas);
		}
	}

	/**
	 * Same loop as buildSprintTopicsListData, but every item goes through the filtered builder;
	 * sprint topics whose topic is null are skipped.
	 */
	private List<SprintTopicData> prepareFilteredTopics(List<SprintTopic> sprintTopics, String search, String filterId,
			User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<SprintTopicData> returnedList = new ArrayList<SprintTopicData>();

		for (SprintTopic sprintTopic : sprintTopics) {
			if (sprintTopic.getTopic() != null)
				returnedList.add(buildFilteredSprintTopicItem(sprintTopic, search, filterId, connectedUser));
		}
		return returnedList;
	}

	/**
	 * Builds a sprint topic item whose subtopics are narrowed in sequence by the filter's topic
	 * types, then its users, then the search keyword, each step working on the previous result. A
	 * criterion list left empty in the filter leaves the subtopics unchanged, and the parent topic
	 * is included in every case.
	 */
	private SprintTopicData buildFilteredSprintTopicItem(SprintTopic sprintTopic, String search, String filterId,
			User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		TopicData topic = buildTopicDataItem(sprintTopic.getTopic(), connectedUser, true, true);

		// filterId must name an existing filter, since the result is used without a null test. It
		// is loaded again for each sprint topic built.
		SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(filterId));
		List<Topic> subTopics = sprintTopic.getTopic().getSubTopics();
		if (!sprintFilter.getSprintFilterTopicTypes().isEmpty()) {
			subTopics = subTopics.stream()
					.filter(subTopic -> QacoverageUtils.checkItemInList(subTopic.getTopicType().getId(),
							sprintFilter.getSprintFilterTopicTypes().stream().map(SprintFilterTopicType::getTopicType)
									.map(AbstractEntity::getId).collect(Collectors.toList())))
					.collect(Collectors.toList());

		}
		if (!sprintFilter.getSprintFilterUsers().isEmpty()) {
			// The assignee match uses the first user selected in a PROJECT_USER_LIST_SINGLE_CHOICE
			// field of the subtopic; a subtopic without one passes null into the membership test.
			subTopics = subTopics.stream()
					.filter(subTopic -> QacoverageUtils
							.checkItemInList(((subTopic.getTopicSelectedUsers().stream()
									.filter(item -> item.getTopicField().getFieldType().getName()
											.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
									.map(TopicFieldUser::getSelectedUser).map(AbstractEntity::getId).findFirst()
									.orElse(null))),
									sprintFilter.getSprintFilterUsers().stream().map(SprintFilterUser::getUser)
											.map(AbstractEntity::getId).collect(Collectors.toList())))
					.collect(Collectors.toList());

		}
		if (search != null && !search.isEmpty())
			subTopics = subTopics.stream()
					.filter(st -> st.getKey().contains(search.toUpperCase())
							|| this.topicService.getTitle(st).toLowerCase().contains(search.toLowerCase()))
					.collect(Collectors.toList());
		// Remaining subtopics are built in listing form with mandatory fields only.
		List<TopicData> subTopicDatas = buildTopicsDataList(subTopics, connectedUser, true);
		return new SprintTopicData(sprintTopic.getId().toString(), topic, sprintTopic.getOrder(), subTopicDatas);
	}

	/**
	 * Decides whether a sprint topic matches a filter. For each criterion the filter sets, topic
	 * types and assignees, both the parent topic and at least one subtopic must match; an empty
	 * criterion counts as matched. With a filter on one type, a parent of that type whose
	 * subtopics are all of other types fails, as does a parent of another type.
	 */
	private boolean checkSprintTopicWithFilter(SprintTopic sprintTopic, SprintFilter sprintFilter, User connectedUser) {
		Topic topic = sprintTopic.getTopic();
		List<Topic> subTopics = sprintTopic.getTopic().getSubTopics();
		boolean checkFilterTopicType = true;
		boolean checkFilterTopicAssignee = true;
		if (!sprintFilter.getSprintFilterTopicTypes().isEmpty()) {
			// Logs the parent-type membership result at debug level only; the value is computed
			// again below.
			LOGGER.debug(">>"+QacoverageUtils.checkItemInList(topic.getTopicType().getId(),
					sprintFilter.getSprintFilterTopicTypes().stream().map(SprintFilterTopicType::getTopicType)
							.map(AbstractEntity::getId).collect(Collectors.toList())));
			checkFilterTopicType = QacoverageUtils.checkItemInList(topic.getTopicType().getId(),
					sprintFilter.getSprintFilterTopicTypes().stream().map(SprintFilterTopicType::getTopicType)
							.map(AbstractEntity::getId).collect(Collectors.toList()))
					&& subTopics.stream()
							.filter(subTopic -> QacoverageUtils.checkItemInList(subTopic.getTopicType().getId(),
									sprintFilter.getSprintFilterTopicTypes().stream()
											.map(SprintFilterTopicType::getTopicType).map(AbstractEntity::getId)
											.collect(Collectors.toList())))
							.count() > 0;

		}
		if (!sprintFilter.getSprintFilterUsers().isEmpty()) {
			// The parent's assignee is the first user selected in a
			// PROJECT_USER_LIST_SINGLE_CHOICE field, as for the subtopics; a topic without one is
			// tested with a null id.
			checkFilterTopicAssignee = QacoverageUtils
					.checkItemInList(((topic.getTopicSelectedUsers().stream()
							.filter(item -> item.getTopicField().getFieldType().getName()
									.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
							.map(TopicFieldUser::getSelectedUser).map(AbstractEntity::getId).findFirst().orElse(null))),
							sprintFilter.getSprintFilterUsers().stream().map(SprintFilterUser::getUser)
									.map(AbstractEntity::getId).collect(Collectors.toList()))
					&& subTopics.stream()
							.filter(subTopic -> QacoverageUtils
									.checkItemInList(((subTopic.getTopicSelectedUsers().stream()
											.filter(item -> item.getTopicField().getFieldType().getName()
													.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
											.map(TopicFieldUser::getSelectedUser).map(AbstractEntity::getId).findFirst()
											.orElse(null))),
											sprintFilter.getSprintFilterUsers().stream().map(SprintFilterUser::getUser)
													.map(AbstractEntity::getId).collect(Collectors.toList())))
							.count() > 0;

		}
		return checkFilterTopicType && checkFilterTopicAssignee;

	}

	/**
	 * Closes the gap left by a sprint topic about to be removed, decrementing the order of each
	 * topic the service lists as after it. Callers run this before the delete. Example: removing
	 * order 3 from orders 1 to 5, if the service returns orders 4 and 5, they become 3 and 4.
	 */
	private void reorderTopicsAfterDelete(SprintTopic sprintTopic) {
		List<SprintTopic> nextTopics = sprintService.getTopicsAfterSelected(sprintTopic);
		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder - 1);
			sprintService.saveSprintTopic(sprintTp);
		}
	}

	/**
	 * Moves a topic towards a higher order: it takes the target's order, and each topic the
	 * service returns as between the two drops by one. The between list is fetched before the
	 * moved topic's order changes, so the query sees the original positions. Example: moving order
	 * 2 after order 4, if orders 3 and 4 come back, they become 2 and 3 and the topic becomes 4.
	 */
	private void reorderTopicUpMove(SprintTopic sprintTopic, SprintTopic afterSprintTopic) {
		List<SprintTopic> nextTopics = sprintService.getTopicsBetweenSelected(sprintTopic, afterSprintTopic);
		sprintTopic.setOrder(afterSprintTopic.getOrder());
		sprintService.saveSprintTopic(sprintTopic);
		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder - 1);
			sprintService.saveSprintTopic(sprintTp);
		}

	}

	/**
	 * Mirror of reorderTopicUpMove for a topic whose order is above the target's. It takes the
	 * target's order, and each in-between topic rises by one. Example: moving order 5 to order 2,
	 * if orders 2, 3 and 4 come back, they become 3, 4 and 5 and the topic becomes 2.
	 */
	private void reorderTopicDownMove(SprintTopic sprintTopic, SprintTopic afterSprintTopic) {
		List<SprintTopic> nextTopics = sprintService.getTopicsBetweenSelected(sprintTopic, afterSprintTopic);
		sprintTopic.setOrder(afterSprintTopic.getOrder());
		sprintService.saveSprintTopic(sprintTopic);
		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder + 1);
			sprintService.saveSprintTopic(sprintTp);
		}

	}

	/**
	 * Handles 'first' by giving the topic the sprint's last order and decrementing each topic
	 * listed after it, so in this ordering 'first' is the largest order value. The after list and
	 * the last order are both read before anything is saved. Example: order 2 of orders 1 to 5,
	 * with 5 read as last and orders 3 to 5 returned, gives the topic 5 and the others 2 to 4.
	 */
	private void reorderTopicAfterMoveToFirst(SprintTopic sprintTopic) {
		List<SprintTopic> nextTopics = sprintService.getTopicsAfterSelected(sprintTopic);
		sprintTopic.setOrder(sprintService.getLastTopicOrderBySprint(sprintTopic.getSprint()));
		sprintService.saveSprintTopic(sprintTopic);

		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder - 1);
			sprintService.saveSprintTopic(sprintTp);
		}
	}

	/**
	 * Handles 'last' by incrementing each topic listed before the selected one, then setting the
	 * selected topic to order 1, the smallest value. Example: order 4 of orders 1 to 5, with
	 * orders 1 to 3 returned, shifts them to 2 to 4 and puts the topic at 1.
	 */
	private void reorderTopicAfterMoveToLast(SprintTopic sprintTopic) {
		List<SprintTopic> nextTopics = sprintService.getTopicsBeforeSelected(sprintTopic);

		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder + 1);
			sprintService.saveSprintTopic(sprintTp);
		}
		sprintTopic.setOrder(1);
		sprintService.saveSprintTopic(sprintTopic);
	}

	/**
	 * Builds the TopicData response for one topic: type avatar URL, creator, field values, sprint
	 * status data, Jira and Azure links, privacy flags and, for test-run topics, the used result
	 * statuses. Both flags go straight to getMandatoryFieldsValues: the first keeps mandatory
	 * fields only, the second asks for the listing form of status values.
	 */
	public com.ralvetro.qacoverage.rest.topic.dto.TopicData buildTopicDataItem(Topic topic, User connectedUser,
			boolean showMandatoryFieldsOnly, boolean isForListingDisplay)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The avatar base is host, '/', folder path, then '/universal-avatars/TOPIC_TYPE/'. With
		// host 'h' and folder 'f' it is 'h/f/universal-avatars/TOPIC_TYPE/'. Both parameters are
		// read for the default account.
		String workingDir = systemParameterService
				.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue() + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";

		boolean isLinkedToTestRun = false;
		// The backlog name is encoded only for ON_PREMISE licenses, and the topic's category name
		// is compared against it ignoring case.
		String bckCat = TopicCategories.BACKLOG.name();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			bckCat = LicenseValuesCryptor.sha1Encode(bckCat, licenseConfig.getOriginalMachineId());
		}
		// Only backlog topics are checked for test-run links. All account topics sharing this key
		// are fetched, and any test-run test case linked to them marks the topic as linked. Other
		// categories skip both queries.
		if (topic.getTopicCategory().getName().equalsIgnoreCase(bckCat)
				&& !testRunTestCaseService.getTestRunTestCaseListByLinkedTicketIn(
						topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName()))
						.isEmpty())
			isLinkedToTestRun = true;
		List<JiraLinkedItemData> jiraIssues = new ArrayList<>();
		for (JiraLink jiraLink : topic.getJiraLinks()) {
			// Each Jira link becomes JiraLinkedItemData with the link type's color and the linker
			// topic's category name, encoded unless SAAS. It also carries the source 'JIRA' and
			// the link type's title in the connected user's account language.
			jiraIssues.add(new JiraLinkedItemData(jiraLink.getIssueId(), jiraLink.getTopicLinkType().getColor(),
					licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
							? jiraLink.getTopicLinker().getTopicCategory().getName()
							: LicenseValuesCryptor.sha1Encode(
									jiraLink.getTopicLinker().getTopicCategory().getName(),
									licenseConfig.getOriginalMachineId()),
					"JIRA", jiraLink.getTopicLinkType()
							.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));

		}
		List<AzureLinkedItemData> workItemsIds = new ArrayList<>();
		for (AzureDevopsLink azureLink : topic.getAzureLinks()) {
			// Azure links follow the same shape as Jira links, with the work item id and the
			// source 'AZURE'.
			workItemsIds.add(new AzureLinkedItemData(azureLink.getWorkItemId(),
					azureLink.getTopicLinkType().getColor(), licenseConfig.getLicenseType()
							.equals(AccountLicenseTypes.SAAS.name())
									? azureLink.getTopicLinker().getTopicCategory().getName()
									: LicenseValuesCryptor.sha1Encode(
											azureLink.getTopicLinker().getTopicCategory().getName(),
											licenseConfig.getOriginalMachineId()),
					"AZURE", azureLink.getTopicLinkType()
							.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));

		}
		// A topic without private users is public. A topic with private users is flagged private
		// for the connected user only when isPrivateFor says so. So a restricted topic for which
		// isPrivateFor returns false sets both flags to false.
		boolean isPrivateForConnectedUser = (!topic.getTopicPrivateUsers().isEmpty() && topic.isPrivateFor(connectedUser));
		boolean isPublic = topic.getTopicPrivateUsers().isEmpty();
		// Constructor arguments are positional. The sprint id given is the first selected
		// sprint's, or null when the topic is in none, and the folder count is taken for the
		// connected user.
		TopicData returnedData = new com.ralvetro.qacoverage.rest.topic.dto.TopicData(topic.getId().toString(),
				topic.getVersion(), topic.getKey(), topic.getTopicType().getId().toString(),
				topic.getTopicType().getName(),
				(topic.getTopicType().getAvatar() != null
						? workingDir + topic.getTopicType().getAvatar().getFileName()
						: ""),
				topic.getUser().getFullName(), topic.getUser().getId().toString(),
				topicController.buildUserAvatarPath(topic), topic.getOrder(),
				getMandatoryFieldsValues(topic, connectedUser, showMandatoryFieldsOnly, isForListingDisplay),
				getRelatedSprintStatuses(topic), getTopicSprintStatusColumnCategory(topic),
				((topic.getTopicSelectedSprints() != null && !topic.getTopicSelectedSprints().isEmpty())
						? topic.getTopicSelectedSprints().get(0).getSprint().getId().toString()
						: null),
				topic.getFolderPath(), topic.getFolder().getTopicsCount(connectedUser), isLinkedToTestRun, jiraIssues,
				workItemsIds, isPrivateForConnectedUser, isPublic);

		// The test-run name is encoded for every license type other than SAAS, while the backlog
		// name above is encoded only for ON_PREMISE.
		String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
				? TopicCategories.TEST_RUN.name()
				: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(),
						licenseConfig.getOriginalMachineId());
		if (topic.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
			returnedData.setUsedTestResultStatuses(this.topicController.getUsedTestResultStatusesData(topic));
		}
		return returnedData;

	}

	/**
	 * Finds the sprint board column category for a topic's current status. It returns an empty
	 * string when the project has no sprint setting, the topic's category is not a sprint source,
	 * or the topic has no STATUS_LIST value. A status mapped to no column of this setting is
	 * attached to the setting's first column, so this read can save a
	 * ProjectMenuSprintColumnStatus.
	 */
	private String getTopicSprintStatusColumnCategory(Topic topic) {
		String category = "";
		ProjectMenuSprintSetting sprintSetting = projectMenuService
				.getSprintSetting(topic.getProject().getProjectMenuSchema());

		if (sprintSetting != null
				&& sprintSetting.getProjectMenuSprintSources().stream().map(ProjectMenuSprintSource::getSprintSource)
						.map(SprintSource::getTopicCategory)
						.filter(cat -> cat.isEqualTo(topic.getTopicCategory())).count() > 0) {
			// The status comes from the topic's first STATUS_LIST value; any further status fields
			// are ignored.
			TopicFieldStatus sprintTopicStatus = topic.getTopicValues().stream().filter(
					v -> v.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.map(TopicFieldValue::getTopicFieldStatusListValue)
					.map(TopicFieldStatusListValue::getTopicFieldStatus).findFirst().orElse(null);
			if (sprintTopicStatus != null) {
				// Only mappings to columns of this same sprint setting count; mappings to other
				// settings' columns are dropped before the first one is taken.
				List<ProjectMenuSprintColumn> columns = sprintTopicStatus.getProjectMenuSprintColumnStatuses().stream()
						.filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting()
								.isEqualTo(sprintSetting))
						.map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn)
						.collect(Collectors.toList());
				if (columns.isEmpty()) {
					// The setting's first column is the fallback, so the setting needs at least
					// one column.
					ProjectMenuSprintColumn projectMenuSprintColumn = sprintSetting.getProjectMenuSprintColumns()
							.get(0);
					List<ProjectMenuSprintColumnStatus> statuses = sprintColumnService
							.getColumnStatuses(projectMenuSprintColumn);
					// The status is appended after the column's last status order unless the
					// column already holds it; with last order 3, the new mapping gets order 4.
					if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
							.noneMatch(st -> st.isEqualTo(sprintTopicStatus))) {
						ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(
								sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1,
								projectMenuSprintColumn, sprintTopicStatus);
						sprintColumnService.saveColumnStatus(status);
					}
					category = projectMenuSprintColumn.getSprintColumnCategory().getName();
				} else
					category = columns.get(0).getSprintColumnCategory().getName();

			}
		}

		return category;
	}

	/**
	 * Lists the ids of all statuses offered by the STATUS_LIST field on the screen configured for
	 * the topic's type in its project menu; without a matching screen the list is empty.
	 */
	private List<String> getRelatedSprintStatuses(Topic topic) {
		List<String> relatedStatuses = new ArrayList<>();
		TopicScreen topicScreenSelected = topic.getProject().getProjectMenuSchema()
				.getProjectMenuTopicCategoryScreens().stream()
				.filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
				.findFirst().orElse(null);

		if (topicScreenSelected != null) {
			// findAny().get() throws NoSuchElementException when the selected screen shows no
			// STATUS_LIST field, so any screen found here must show one.
			TopicField statusField = topicScreenSelected.getVisibleTopicFields().stream().filter(
					field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.findAny().get();
			statusField.getTopicFieldStatusListValue()
					.forEach(item -> relatedStatuses.add(item.getTopicFieldStatus().getId().toString()));
		}
		return relatedStatuses;
	}

	/**
	 * Takes the visible fields of the screen configured for the topic's type and builds a value
	 * item for each, in screen order. With showMandatoryFieldsOnly, it keeps only fields whose
	 * type is mandatory for the type's category, plus any single-choice project user field and
	 * Jenkins connector field. Otherwise every visible field is used, and without a matching
	 * screen the result is empty.
	 */
	private List<TopicItemFieldValueData> getMandatoryFieldsValues(Topic topic, User connectedUser,
			boolean showMandatoryFieldsOnly, boolean isForListingDisplay) {
		TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema()
				.getProjectMenuTopicCategoryScreens().stream()
				.filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
				.findFirst().orElse(null);
		List<TopicField> topicFields = new ArrayList<>();
		if (topicTypeScreenSelected != null) {
			if (showMandatoryFieldsOnly) {
				List<UUID> mandatoryFieldTypes = topicTypeService
						.getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory()).stream()
						.map(AbstractEntity::getId).collect(Collectors.toList());
				topicFields = topicTypeScreenSelected.getVisibleTopicFields().stream()
						.filter(field -> QacoverageUtils.checkItemInList(field.getFieldType().getId(), mandatoryFieldTypes)
								|| field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())
								|| field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name()))
						.collect(Collectors.toList());
			} else {
				topicFields = topicTypeScreenSelected.getVisibleTopicFields();
			}
		}

		List<TopicItemFieldValueData> topicItemFieldValueDataList = new ArrayList<>();
		for (TopicField topicField : topicFields) {
			topicItemFieldValueDataList.add(buildFieldValueItemData(topicField, connectedUser, topic, isForListingDisplay));
		}
		return topicItemFieldValueDataList;
	}

	/**
	 * Builds TopicData for each topic in order, in mandatory-fields-only mode; only the listing
	 * flag can be chosen by the caller.
	 */
	public List<TopicData> buildTopicsDataList(List<Topic> topics, User connectedUser, boolean isForListingDisplay)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<TopicData> topicDataList = new ArrayList<>();
		for (Topic topic : topics) {
			topicDataList.add(buildTopicDataItem(topic, connectedUser, true, isForListingDisplay));
		}
		return topicDataList;
	}

	/**
	 * Builds the value item for one field, choosing a branch by field type name, ignoring case.
	 * Branch order matters: STATUS_LIST is tested before the generic isList branch so status lists
	 * get their own shape, and any unmatched type falls through to raw field values.
	 */
	private TopicItemFieldValueData buildFieldValueItemData(TopicField mandatoryField, User connectedUser, Topic topic,
			boolean isForListingDisplay) {
		// Dates are formatted as yyyy-MM-dd HH:mm:ss in the time zone of the connected user's
		// account, with a new formatter for each call.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		String fieldTypeName = mandatoryField.getFieldType().getName();
		// Uses the title in the user's language if one exists, else the first stored title of the
		// field; when a per-language title exists, that lookup runs twice.
		String fieldTitle = (topicFieldService.getTitleByFieldIdAndLanguage(mandatoryField.getId(),
				connectedUser.getLanguage()) != null
						? topicFieldService
								.getTitleByFieldIdAndLanguage(mandatoryField.getId(), connectedUser.getLanguage())
								.getTitle()
						: topicFieldService.getTitlesByFieldId(mandatoryField.getId()).get(0).getTitle());
		
		if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATION_DATE.name()))
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(dateFormatter.format(topic.getCreatedAt())));
		else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATED_BY.name())) {

			// The creator's photo URL uses the avatar file under universal-avatars/USER when there
			// is one. Otherwise it is built from the attachments folder, account id, user id,
			// photo id and photo extension, as in
			// 'h/f/attachments/<account>/user/<user>/<photo><ext>'.
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
			String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();

			String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
			String assignedUserPhoto = topic.getUser().getAvatar() != null
					? workingDirUser + topic.getUser().getAvatar().getFileName()
					: host + "/" + baseFolder + "/attachments/" + topic.getUser().getAccount().getId().toString()
							+ "/user/" + topic.getUser().getId().toString() + "/" + topic.getUser().getPhoto().getId()
							+ topic.getUser().getPhoto().getExtension();
			// The creator's id fills both id slots of the assignee data, and the last argument is
			// true, where the single-choice branch below passes false.
			TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(topic.getUser().getId().toString(),
					topic.getUser().getId().toString(), topic.getUser().getFullName(), assignedUserPhoto);

			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getUser().getId().toString()), assigneeData, true);
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name())) {
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getFolder().getPath()));
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.UPDATE_DATE.name())) {
			// A topic never updated yields a single empty string instead of a formatted date.
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					topic.getUpdatedAt() != null ? List.of(dateFormatter.format(topic.getUpdatedAt())) : List.of(""));
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.TOPIC_HISTORY.name()))
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, List.of(""));
		else if (mandatoryField.getFieldType().getName()
				.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
			// Multiple-choice user fields return only the selected user ids, without avatar data.
			List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, mandatoryField);
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()));
		} else if (mandatoryField.getFieldType().getName()
				.equalsIgnoreCase(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
			List<TopicFieldComment> comments = topicService.getTopicFieldComments(topic, mandatoryField);
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					comments.stream().map(i -> i.getId().toString()).collect(Collectors.toList()));
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
			// A topic without a script still gets an empty TopicFieldScriptData; a stored height
			// is passed as an int.
			TopicFieldScript topicFieldScript = topicService.getTopicFieldScript(topic, mandatoryField);
			if (topicFieldScript != null)
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
						new TopicFieldScriptData(topicFieldScript.getId().toString(),
								topicFieldScript.getScriptLanguage(), topicFieldScript.getScript(),
								topicFieldScript.getHeight().intValue()));
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					new TopicFieldScriptData());
		}else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
			// Only the first selection is described in the assignee data, and only when that user
			// is enabled. A disabled first user or no selection gets an empty
			// TopicFieldAssigneeData, while the id list still holds every selection.
			List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, mandatoryField);
			if(!users.isEmpty() && users.get(0).getSelectedUser().isEnabled()) {
				String baseFolder = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
				String host = systemParameterService
						.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();
				String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
				TopicFieldUser assignedUser = users.get(0);
				String assignedUserPhoto = assignedUser.getSelectedUser().getAvatar() != null
						? workingDirUser + assignedUser.getSelectedUser().getAvatar().getFileName()
						: host + "/" + baseFolder + "/attachments/" + assignedUser.getSelectedUser().getAccount().getId().toString()
								+ "/user/" + assignedUser.getSelectedUser().getId().toString() + "/" + assignedUser.getSelectedUser().getPhoto().getId()
								+ assignedUser.getSelectedUser().getPhoto().getExtension();
				// The first id here is the TopicFieldUser selection's own id, not the user's id as
				// in the creator branch.
				TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(assignedUser.getId().toString(),
						assignedUser.getSelectedUser().getId().toString(), assignedUser.getSelectedUser().getFullName(), assignedUserPhoto);
				
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
						users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()), assigneeData,false);

			}
			else
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()),new TopicFieldAssigneeData(),false);
				
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
			List<SprintTopic> sprintTopic= topic.getTopicSelectedSprints();
			
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					sprintTopic.stream()
					.map(i -> i.getSprint().getId().toString()).collect(Collectors.toList()));
		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name())) {
			// The Jenkins flag is true only when a Jenkins connection exists and has no builds; no
			// connection, or at least one build, gives false.
			if(topic.getTestRunJenkinsConnection() != null && topic.getTestRunJenkinsConnection().getTestRunJenkinsBuilds().isEmpty()) {
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, true);
			}
			else
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, false);

		} else if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
			// No status value yields a bare TopicItemFieldValueData with nothing set. Outside
			// listings the ids of the status list values are returned. In listings only the first
			// value is expanded into TopicFieldStatusValueData with its status data and order, and
			// the id list is null.
			List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);
			if(values.isEmpty())
				return new TopicItemFieldValueData();
			if(!isForListingDisplay) {
				
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					values.stream()
					.map(i -> i.getTopicFieldStatusListValue().getId().toString()).collect(Collectors.toList()));
			}
			else
				return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle, null,
						new TopicFieldStatusValueData(values.get(0).getTopicFieldStatusListValue().getId().toString(), topicController.buildTopicFieldStatusData(values.get(0).getTopicFieldStatusListValue().getTopicFieldStatus(), connectedUser), values.get(0).getTopicFieldStatusListValue().getOrder()));

		} else if (mandatoryField.getFieldType().isList()) {
			// Other list types return the ids of the chosen list values.
			List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);
			
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					values.stream()
					.map(i -> i.getTopicFieldListValue().getId().toString()).collect(Collectors.toList()));
		} else {
			// Any other type returns the stored field values as they are.
			List<TopicFieldValue> values = topicService.getFieldValues(topic, mandatoryField);
			
			return new TopicItemFieldValueData(mandatoryField.getId().toString(), fieldTypeName, fieldTitle,
					values.stream()
					.map(i -> i.getFieldValue()).collect(Collectors.toList()));
		} 
		

	}

}
