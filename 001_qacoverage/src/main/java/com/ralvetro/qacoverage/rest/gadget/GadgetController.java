/*
 * Serves the REST endpoints under "gadget" that list, fetch, create, update, delete, move and
 * resize dashboard gadgets, and that change a gadget's chart type, time window or displayed users.
 * Every handler loads the connected user and the gadget or dashboard. It then checks dashboard and
 * project membership and account expiry, and super administrators skip these checks. Read paths
 * first turn the gadget's interval reference into a start/end window with getCriteriaDates. They
 * then render through buildSingleResultGadgetData (one count) or buildGadgetTopicFieldData (a
 * series per list value or per user). When the license type is not SAAS, topic category names are
 * compared in their sha1Encode form keyed by the machine id, and responses map them back to plain
 * names. Failures become a MessageResponseData carrying an enum name and an HTTP status.
 */
package com.ralvetro.qacoverage.rest.gadget;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.GadgetDefaultFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.GadgetMultipleChartType;
import com.ralvetro.qacoverage.persistence.enums.GadgetResultType;
import com.ralvetro.qacoverage.persistence.enums.GadgetSingleChartType;
import com.ralvetro.qacoverage.persistence.enums.IntervalReferenceType;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.enums.RefreshFrequency;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetTopicFieldValue;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetUser;
import com.ralvetro.qacoverage.persistence.gadget.repository.GadgetDefaultFieldRepositroy;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.dashboard.dto.DashboardControllerResponseMessages;
import com.ralvetro.qacoverage.rest.gadget.Exceptions.InvalidGadgetTopicFieldValue;
import com.ralvetro.qacoverage.rest.gadget.dto.CriteriaDatesData;
import com.ralvetro.qacoverage.rest.gadget.dto.GadgetControllerResponseMessages;
import com.ralvetro.qacoverage.rest.gadget.dto.GadgetData;
import com.ralvetro.qacoverage.rest.gadget.dto.GadgetTopicFieldData;
import com.ralvetro.qacoverage.rest.gadget.dto.MovedGadgetData;
import com.ralvetro.qacoverage.rest.gadget.dto.ResizedGadgetData;
import com.ralvetro.qacoverage.rest.user.dto.UserInfosData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.dashboard.DashboardService;
import com.ralvetro.qacoverage.service.gadget.GadgetService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler returns ResponseEntity<?> because one endpoint answers with either a data payload
 * or a MessageResponseData error. Validation helpers follow the same contract: they return null to
 * mean "carry on" and a ready response to mean "stop and return this".
 */
@RestController
@RequestMapping("gadget")
@CrossOrigin("*")
public class GadgetController {

	@Autowired
	private GadgetService gadgetService;
	@Autowired
	private UserService userService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private AvatarService avatarService;
	@Autowired
	private DashboardService dashboardService;
	@Autowired
	private TopicFieldService topicFieldService;
	@Autowired
	private SprintService sprintService;
	@Autowired
	private TopicService topicService;
	/**
	 * Account name used for every lookup of the ftp_host_url and ftp_folder_path system
	 * parameters. Avatar and photo URLs are therefore built from this account's settings, whatever
	 * account the gadget belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	/**
	 * Zone id used by calculateStartDate, by the end-of-today bounds and by
	 * atStartOfDay/atEndOfDay. ZoneId.of throws at request time if this property is not a valid
	 * zone id.
	 */
	@Value("${deploy.server.timezone}")
	private String serverTimezone;
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private GadgetDefaultFieldRepositroy gadgetDefaultFieldRepositroy;
	@Autowired
	private TestRunTestCaseService testRunTestCaseService;
	/**
	 * Its license type decides whether category and feature names are compared in plain form
	 * (SAAS) or through LicenseValuesCryptor.sha1Encode with the original machine id.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Names of the GadgetDefaultFieldTypes constants whose isRelatedToTestRun is true, computed
	 * once when the controller is built. A test-run gadget whose default field is in this list is
	 * counted through TestRunTestCaseService instead of the generic topic counts.
	 */
	List<String> testRunDefaultFields = Stream.of(GadgetDefaultFieldTypes.values()).filter(el -> el.isRelatedToTestRun())
										.map(Enum::name).collect(Collectors.toList());

	/**
	 * The account checks run before the dashboard id is parsed, so an unknown account gives 404
	 * DASHBOARD_ACCOUNT_NOT_FOUND even when the dashboard id is malformed.
	 */
	@ApiOperation("Get All gadgets By Account and dashboard")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_DASHBOARD', 'MANAGE_DASHBOARD')")
	@GetMapping(value = "/account/{accountName}/dashboard/{dashboardId}/all", produces = "application/json")
	public ResponseEntity<?> getAllGadgetsByDashboardAndAccount(@PathVariable String accountName, @PathVariable String dashboardId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);
		// Stops on a null account, an account other than the user's own (compared ignoring case),
		// or an expired account. Super administrators skip the last two checks.
		ResponseEntity checksResponse = checkUserAndAccount(account, connectedUser);
		if (checksResponse != null)
			return checksResponse;

		List<GadgetData> gadgetDataList = new ArrayList<>();
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed id, and the catch
			// below turns that into 400 INVALID_DATA. The dashboard must also belong to the named
			// account, or it counts as not found.
			Dashboard dashboard = dashboardService.getDashboardByIdAndAccountName(UUID.fromString(dashboardId), accountName);
			if (dashboard == null)
				return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND
				);

			// Membership is tested by comparing the string forms of the user ids. Only dashboard
			// assignment is checked here; project assignment is not required to list the gadgets.
			if (!connectedUser.isSuperAdministrator() && dashboard.getAssignedUsers().stream()
					.noneMatch(dUser -> dUser.getUser().getId().toString().equals(connectedUser.getId().toString())))
				return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.USER_UNASSIGNED_FROM_DASHBOARD.name()),
					HttpStatus.FORBIDDEN
				);

			List<Gadget> gadgets = gadgetService.getGadgetsByAccountNameAndDashboardId(accountName, UUID.fromString(dashboardId));
			for (Gadget gadget : gadgets) {
				// getCriteriaDates reads the interval reference from its first argument. That is
				// why a throwaway GadgetData carrying only the stored interval reference is
				// passed, and the freshly built CriteriaDatesData is simply replaced.
				CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
				GadgetData auxGadgetData = new GadgetData();
				auxGadgetData.setIntervalReference(gadget.getIntervalReference());
				// The window is computed in the connected user's account timezone, not the
				// dashboard account's, which matters for super administrators viewing another
				// account.
				criteriaDatesData = getCriteriaDates(auxGadgetData, gadget, connectedUser.getAccount().getTimezone());

				GadgetData gadgetData = null;
				// Only SINGLE_RESULT gets the one-number rendering; any other result type, in
				// practice MULTIPLE_RESULT, goes through the topic-field series builder.
				if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name()))
					gadgetData = buildSingleResultGadgetData(gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
				else
					gadgetData = buildGadgetTopicFieldData(connectedUser, gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), gadget.getDateReference());
				gadgetDataList.add(gadgetData);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (ParseException e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATE.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(gadgetDataList, HttpStatus.OK);
	}

	@ApiOperation("Delete Gadget")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@DeleteMapping(value = "", produces = "application/json")
	public ResponseEntity<?> deleteGadget(@RequestParam(required = true) String ids) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		String[] idsArray = ids.split(",");
		for (String id : idsArray) {
			try {
				Gadget gadget = gadgetService.get(UUID.fromString(id));
				if (gadget == null)
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND
					);

				if (!connectedUser.isSuperAdministrator()) {
					// Deletion passes checkProject = true, so a non-administrator must be assigned
					// to both the gadget's dashboard and the gadget's project.
					ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, true);
					if (dashboardPrivilegeError != null)
						return dashboardPrivilegeError;
				}

				Account account = gadget.getDashboard().getAccount();

				if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
					return new ResponseEntity<>(
							new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
							HttpStatus.BAD_REQUEST
					);

				// The expiry check uses the account of the gadget's dashboard, so a super
				// administrator can delete gadgets in an expired account while anyone else gets
				// 400 ACCOUNT_EXPIRED.
				this.gadgetService.deleteGadget(gadget);
			} catch (IllegalArgumentException exception) {
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST
				);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(GadgetControllerResponseMessages.GADGET_DELETED.name()),
				HttpStatus.OK
		);
	}

	@ApiOperation("Get gadget By id, Account and dashboard")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_DASHBOARD', 'MANAGE_DASHBOARD')")
	@GetMapping(value = "{gadgetId}", produces = "application/json")
	public ResponseEntity<?> getGadgetById(@RequestParam boolean checkForProject, @PathVariable String gadgetId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		GadgetData gadgetData;

		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);

			if (!connectedUser.isSuperAdministrator()) {
				ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, checkForProject);
				if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
					return dashboardPrivilegeError;
			}

			// For rolling windows, the stored criteria dates are overwritten in memory with the
			// start of the window and 23:59:59 today. The entity is not saved here. For
			// NO_CONSTRAINT, calculateStartDate returns null, so the start date is cleared as
			// well.
			if (!gadget.getIntervalReference().equals(IntervalReferenceType.BETWEEN.name())) {
				gadget.setCriteriaStartDate(calculateStartDate(gadget.getIntervalReference()));
				// Start of tomorrow minus one second gives the last whole second of today.
				// LocalDate.now() uses the JVM default zone, while the instant is then placed in
				// serverTimezone.
				gadget.setCriteriaEndDate(Date.from(LocalDate.now().plusDays(1).atStartOfDay().minusSeconds(1).atZone(ZoneId.of(serverTimezone)).toInstant()));
			}

			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);

			// The same pattern as the list endpoint: only the interval reference is copied into a
			// temporary GadgetData so getCriteriaDates can pick the window type.
			CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
			GadgetData auxGadgetData = new GadgetData();
			auxGadgetData.setIntervalReference(gadget.getIntervalReference());
			criteriaDatesData = getCriteriaDates(auxGadgetData, gadget, connectedUser.getAccount().getTimezone());

			if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name()))
				gadgetData = buildSingleResultGadgetData(gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
			else
				gadgetData = buildGadgetTopicFieldData(connectedUser, gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), gadget.getDateReference());
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (ParseException e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATE.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(gadgetData, HttpStatus.OK);
	}

	@ApiOperation("Update Gadget")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@PatchMapping(value = "/{gadgetId}", produces = "application/json")
	public ResponseEntity<?> updateGadget(@PathVariable String gadgetId, @Valid @RequestBody GadgetData gadgetData,
													BindingResult bindingResult) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The avatar is resolved before any validation, so the payload must carry an avatar
		// object. A key that matches no GADGET avatar makes validatePayLoad reject the request.
		Avatar avatar = this.avatarService.getByKeyAndType(gadgetData.getAvatar().getAvatarKey(), AvatarTypes.GADGET);
		ResponseEntity<?> response = validatePayLoad(bindingResult, gadgetData, avatar);
		if (response != null)
			return response;

		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			// The gadget is loaded first because its dashboard, not anything in the payload, is
			// the one checked for membership and expiry.
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.DASHBOARD_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);

			ResponseEntity<?> userAndAccountValidationResponse = validateUserAndAccount(gadgetData, connectedUser, gadget.getDashboard());
			if (userAndAccountValidationResponse != null)
				return userAndAccountValidationResponse;

			// The project comes from the payload, so a gadget can be moved to another project. The
			// connected user must be assigned to that project, and unlike addGadget this check has
			// no super-administrator exemption.
			Project project = this.projectService.get(UUID.fromString(gadgetData.getProject()));
			if (project == null || this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()) == null) {
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.NOT_FOUND
				);
			}

			Sprint sprint = null;
			// BY_SPRINT requires a sprint key that resolves within the chosen project. Other
			// interval references leave sprint null on the rebuilt gadget.
			if (gadgetData.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) {
				if (gadgetData.getSprint() == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.BAD_REQUEST
					);
				}
				sprint = this.sprintService.getByKeyAndProject(gadgetData.getSprint(), project);
				if (sprint == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.SPRINT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND
					);
				}
			}

			// Topic category names are stored plainly under SAAS and in encoded form otherwise.
			// The payload's plain category is brought into the stored form before it is matched
			// against the categories in the project's menu schema.
			String topicCategoryId = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? gadgetData.getTopicCategory()
					: LicenseValuesCryptor.sha1Encode(gadgetData.getTopicCategory(),licenseConfig.getOriginalMachineId());
			TopicCategory topicCategory = project.getProjectMenuSchema().getProjectMenuTopicCategories()
					.stream()
					.map(el -> el.getTopicCategory())
					.filter(el -> el.getName().equals(topicCategoryId))
					.findFirst().orElse(null);

			if (topicCategory == null) {
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);
			}

			// Dates arrive as yyyy-MM-dd and are read as midnight in the connected user's account
			// timezone. A missing date stays null, and a malformed one raises ParseException,
			// which gives 400 INVALID_DATE.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			formatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
			Date startDate = null;
			Date endDate = null;

			if(gadgetData.getCriteriaStartDate() != null) {
				startDate = formatter.parse(gadgetData.getCriteriaStartDate());
			}

			if(gadgetData.getCriteriaEndDate() != null) {
				endDate = formatter.parse(gadgetData.getCriteriaEndDate());
			}

			Gadget updatedGadget = new Gadget(
					gadgetData.getName(), gadgetData.getChartType(), gadgetData.getResultType(), gadgetData.getColor(),
					gadgetData.getRefreshFrequency(), gadgetData.isStatic(), gadgetData.getHeight(), gadgetData.getWidth(),
					gadgetData.getMinHeight(), gadgetData.getMinWidth(), gadgetData.getxPosition(), gadgetData.getyPosition(),
					gadgetData.getIntervalReference(), startDate, endDate, gadgetData.getDateReference(),
					sprint, project, topicCategory, connectedUser, gadget.getDashboard(), avatar
			);
			// Reusing the stored id is what makes the later save an update of the existing gadget
			// rather than a new one.
			updatedGadget.setId(gadget.getId());

			List<TopicType> topicTypesToBeUsed = new ArrayList<>();
			// The permitted topic types are those reached through the chosen category's screens in
			// the project menu schema. Every requested id must be among them, or the whole update
			// stops with TOPIC_TYPE_NOT_FOUND. A repeated id is added twice.
			List<TopicType> projectTopicTypes = project.getProjectMenuSchema()
					.getProjectMenuTopicCategory(topicCategoryId)
					.getProjectMenuTopicCategoryScreens().stream()
					.map(el -> el.getTopicTypeScreen().getTopicType()).collect(Collectors.toList());
			for (String topicTypeId : gadgetData.getTopicTypes()) {
				TopicType topicType = projectTopicTypes.stream()
						.filter(el -> el.getId().toString().equals(topicTypeId))
						.findFirst().orElse(null);

				if (topicType == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND
					);
				}
				topicTypesToBeUsed.add(topicType);
			}
			updatedGadget.setTopicTypes(topicTypesToBeUsed);

			// Multi-result gadgets get axes and a topic field. The SPRINT check compares the
			// payload's plain category name, so it works the same under both license types.
			if (gadgetData.getResultType().equals(GadgetResultType.MULTIPLE_RESULT.name())) {
				if (gadgetData.getTopicCategory().equals(TopicCategories.SPRINT.name()))
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.TOPIC_CATEGORY_NOT_ALLOWED.name()),
							HttpStatus.BAD_REQUEST
					);

				updatedGadget.setxAxis(gadgetData.getxAxis());
				updatedGadget.setyAxis(gadgetData.getyAxis());
				// The topic field string is either the name of a GadgetDefaultFieldTypes constant
				// or a topic field UUID. For example, "TOPIC_CREATED_BY" goes to the repository,
				// while any other string must parse as a UUID; otherwise IllegalArgumentException
				// gives 400 INVALID_DATA.
				if (EnumUtils.isValidEnum(GadgetDefaultFieldTypes.class, gadgetData.getTopicField())) {
					GadgetDefaultField gadgetDefaultField = this.gadgetDefaultFieldRepositroy
							.getByName(gadgetData.getTopicField());
					updatedGadget.setGadgetDefaultFieldValue(gadgetDefaultField);
				} else {
					TopicField usedTopicField = topicFieldService.get(UUID.fromString(gadgetData.getTopicField()));
					// Rejects a topic field that does not exist, that is neither CREATED_BY nor a
					// list type, or that is a SPRINT_LIST, before it is attached to the gadget.
					ResponseEntity<?> topicFieldValidationResponse = validateTopicField(usedTopicField);
					if (topicFieldValidationResponse != null)
						return topicFieldValidationResponse;
					updatedGadget.setTopicField(usedTopicField);
					// Adds one GadgetTopicFieldValue per value of the field, coloured from the
					// payload. If any field value is missing from listValueIds,
					// InvalidGadgetTopicFieldValue gives 400 INVALID_TOPIC_FIELD_LIST_VALUE_USED.
					updatedGadget = prepareNonDefaultGadget(gadgetData, updatedGadget, usedTopicField);
				}
			}
			// This step runs for both result types. A test-run category paired with a test-run
			// default field makes a single-result gadget count test-run test cases as well.
			String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.TEST_RUN.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId());
			if (topicCategory.getName().equals(trCat)
					&& testRunDefaultFields.contains(gadgetData.getTopicField())) {
				GadgetDefaultField gadgetDefaultField = this.gadgetDefaultFieldRepositroy
						.getByName(gadgetData.getTopicField());
				updatedGadget.setGadgetDefaultFieldValue(gadgetDefaultField);
			}

			// The response is built from the saved entity. The window comes from the payload's
			// interval reference, which validatePayLoad has already checked against
			// IntervalReferenceType.
			updatedGadget = this.gadgetService.save(updatedGadget);
			CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
			criteriaDatesData = getCriteriaDates(gadgetData, updatedGadget, connectedUser.getAccount().getTimezone());

			if (updatedGadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name())) {
				gadgetData = buildSingleResultGadgetData(updatedGadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
			} else {
				gadgetData = buildGadgetTopicFieldData(connectedUser, updatedGadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), updatedGadget.getDateReference());
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (ParseException e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATE.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (InvalidGadgetTopicFieldValue exc) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_TOPIC_FIELD_LIST_VALUE_USED.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(gadgetData, HttpStatus.OK);
	}

	@ApiOperation("Add Gadget")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_DASHBOARD')")
	@PostMapping(value = "/dashboard/{dashboardId}", produces = "application/json")
	public ResponseEntity<?> addGadget(@PathVariable String dashboardId, @Valid @RequestBody GadgetData gadgetData,
			BindingResult bindingResult) {
		Avatar avatar = this.avatarService.getByKeyAndType(gadgetData.getAvatar().getAvatarKey(), AvatarTypes.GADGET);
		ResponseEntity<?> response = validatePayLoad(bindingResult, gadgetData, avatar);
		if (response != null)
			return response;

		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Dashboard dashboard = this.dashboardService.getDashboard(UUID.fromString(dashboardId));

			// validateUserAndAccount also covers a dashboard id that matches nothing, answering
			// 400 DASHBOARD_NOT_FOUND.
			ResponseEntity<?> userAndAccountValidationResponse = validateUserAndAccount(gadgetData, connectedUser,
					dashboard);
			if (userAndAccountValidationResponse != null)
				return userAndAccountValidationResponse;

			if (dashboard == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.DASHBOARD_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);

			Project project = this.projectService.get(UUID.fromString(gadgetData.getProject()));
			// A super administrator may add a gadget to a project they are not assigned to; anyone
			// else must be assigned.
			if (project == null
					|| (this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()) == null
							&& !connectedUser.isSuperAdministrator())) {
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.INVALID_PROJECT.name()),
						HttpStatus.NOT_FOUND);
			}

			Sprint sprint = null;
			if (gadgetData.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) {
				if (gadgetData.getSprint() == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.BAD_REQUEST);
				}

				sprint = this.sprintService.getByKeyAndProject(gadgetData.getSprint(), project);
				if (sprint == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.SPRINT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
			}

			String topicCategoryId = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? gadgetData.getTopicCategory()
					: LicenseValuesCryptor.sha1Encode(gadgetData.getTopicCategory(),licenseConfig.getOriginalMachineId());
			TopicCategory topicCategory = project.getProjectMenuSchema().getProjectMenuTopicCategories()
					.stream()
					.map(el -> el.getTopicCategory())
					.filter(el -> el.getName().equals(topicCategoryId))
					.findFirst().orElse(null);

			if (topicCategory == null) {
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			List<TopicType> topicTypesToBeUsed = new ArrayList<>();

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			formatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
			Date startDate = null;
			Date endDate = null;

			if(gadgetData.getCriteriaStartDate() != null) {
				startDate = formatter.parse(gadgetData.getCriteriaStartDate());
			}

			if(gadgetData.getCriteriaEndDate() != null) {
				endDate = formatter.parse(gadgetData.getCriteriaEndDate());
			}

			// Everything the constructor needs is resolved and validated before the entity is
			// built. The axes, topic types, topic field and default field are then attached to it
			// before it is saved.
			Gadget gadget = new Gadget(gadgetData.getName(), gadgetData.getChartType(), gadgetData.getResultType(),
					gadgetData.getColor(), gadgetData.getRefreshFrequency(), gadgetData.isStatic(), gadgetData.getHeight(),
					gadgetData.getWidth(), gadgetData.getMinHeight(), gadgetData.getMinWidth(), gadgetData.getxPosition(),
					gadgetData.getyPosition(), gadgetData.getIntervalReference(), startDate, endDate, gadgetData.getDateReference(),
					sprint, project, topicCategory, connectedUser, dashboard, avatar);

			List<TopicType> projectTopicTypes = project.getProjectMenuSchema()
					.getProjectMenuTopicCategory(topicCategoryId)
					.getProjectMenuTopicCategoryScreens().stream()
					.map(el -> el.getTopicTypeScreen().getTopicType()).collect(Collectors.toList());
			for (String topicTypeId : gadgetData.getTopicTypes()) {
				TopicType topicType = projectTopicTypes.stream()
						.filter(el -> el.getId().toString().equals(topicTypeId))
						.findFirst().orElse(null);

				if (topicType == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.NOT_FOUND
					);
				}
				topicTypesToBeUsed.add(topicType);
			}
			gadget.setTopicTypes(topicTypesToBeUsed);

			if (gadgetData.getResultType().equals(GadgetResultType.MULTIPLE_RESULT.name())) {
				if (gadgetData.getTopicCategory().equals(TopicCategories.SPRINT.name()))
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.TOPIC_CATEGORY_NOT_ALLOWED.name()),
							HttpStatus.BAD_REQUEST
					);
				gadget.setxAxis(gadgetData.getxAxis());
				gadget.setyAxis(gadgetData.getyAxis());
				if (EnumUtils.isValidEnum(GadgetDefaultFieldTypes.class, gadgetData.getTopicField())) {
					GadgetDefaultField gadgetDefaultField = this.gadgetDefaultFieldRepositroy
							.getByName(gadgetData.getTopicField());
					gadget.setGadgetDefaultFieldValue(gadgetDefaultField);
				} else {
					TopicField usedTopicField = topicFieldService.get(UUID.fromString(gadgetData.getTopicField()));
					// The topic field is attached before it is validated. That is harmless because
					// a failed validation returns before save is called.
					gadget.setTopicField(usedTopicField);
					ResponseEntity<?> topicFieldValidationResponse = validateTopicField(usedTopicField);
					if (topicFieldValidationResponse != null)
						return topicFieldValidationResponse;
					gadget = prepareNonDefaultGadget(gadgetData, gadget, usedTopicField);
				}
			}
			String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.TEST_RUN.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId());
			if (topicCategory.getName().equals(trCat)
					&& testRunDefaultFields.contains(gadgetData.getTopicField())) {
				GadgetDefaultField gadgetDefaultField = this.gadgetDefaultFieldRepositroy
						.getByName(gadgetData.getTopicField());
				// Unlike updateGadget, add refuses a test-run default field name that the
				// repository cannot resolve.
				if (gadgetDefaultField == null)
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.BAD_REQUEST
					);
				gadget.setGadgetDefaultFieldValue(gadgetDefaultField);
			}

			gadget = this.gadgetService.save(gadget);
			CriteriaDatesData criteriaDatesData = new CriteriaDatesData();

			criteriaDatesData = getCriteriaDates(gadgetData, gadget, connectedUser.getAccount().getTimezone());

			if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name())) {

				topicTypesToBeUsed = new ArrayList<>();
				for (String topicTypeId : gadgetData.getTopicTypes()) {
					TopicType topicType = projectTopicTypes.stream()
							.filter(el -> el.getId().toString().equals(topicTypeId))
							.findFirst().orElse(null);

					if (topicType == null) {
						return new ResponseEntity<>(
								new MessageResponseData(GadgetControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
								HttpStatus.NOT_FOUND
						);
					}
					topicTypesToBeUsed.add(topicType);
				}

				// Rendering uses the saved gadget, so ids and defaults set during save are present
				// in the response.
				gadgetData = buildSingleResultGadgetData(gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
			} else
				gadgetData = buildGadgetTopicFieldData(connectedUser, gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), gadget.getDateReference());
		} catch (ParseException e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATE.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (InvalidGadgetTopicFieldValue e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_TOPIC_FIELD_LIST_VALUE_USED.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (Exception exception) {
			exception.printStackTrace();
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(gadgetData, HttpStatus.CREATED);
	}

	/**
	 * Colours each value of the chosen list field by position. Each field value's id is found in
	 * listValueIds, and the colour at the same index in getColors is used. For example,
	 * listValueIds [v2, v1] with colors [red, blue] gives v1 blue and v2 red. Ids in the payload
	 * that the field does not have are ignored, and a field value with no id in the payload aborts
	 * with InvalidGadgetTopicFieldValue.
	 */
	private Gadget prepareNonDefaultGadget(GadgetData gadgetData, Gadget gadget, TopicField usedTopicField) throws InvalidGadgetTopicFieldValue {
		if(usedTopicField.getFieldType().getName().equals(TopicFieldTypes.STATUS_LIST.name())){
			List<TopicFieldStatusListValue> topicFieldStatusesList = usedTopicField.getTopicFieldStatusListValue();
			for (TopicFieldStatusListValue topicFieldStatusListValue : topicFieldStatusesList){
				int valueIdx = getListValueIndex(gadgetData.getListValueIds(), topicFieldStatusListValue.getId().toString());
				if (valueIdx == -1)
					throw new InvalidGadgetTopicFieldValue();
				// Status-list entries carry the status value and a null plain-list value; the
				// other branch does the reverse. buildGadgetTopicFieldData reads only the side
				// that matches the field type.
				GadgetTopicFieldValue gadgetTopicFieldValue = new GadgetTopicFieldValue(
						gadget,
						gadgetData.getColors().get(valueIdx),
						null,
						topicFieldStatusListValue
				);
				gadget.addTopicFieldValues(gadgetTopicFieldValue);
			}
		}else if(!usedTopicField.getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())
				&& !usedTopicField.getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())){
			// For any other list type except the project-user multiple-choice list, the plain list
			// values are coloured the same way. Project-user fields get no per-value entries and
			// are rendered per user instead.
			List<TopicFieldListValue> topicfieldListValues = usedTopicField.getTopicFieldListValue();
			for (TopicFieldListValue topicFieldListValue : topicfieldListValues){
				int valueIdx = getListValueIndex(gadgetData.getListValueIds(), topicFieldListValue.getId().toString());
				if (valueIdx == -1)
					throw new InvalidGadgetTopicFieldValue();
				GadgetTopicFieldValue gadgetTopicFieldValue = new GadgetTopicFieldValue(
						gadget,
						gadgetData.getColors().get(valueIdx),
						topicFieldListValue,
						null
				);
				gadget.addTopicFieldValues(gadgetTopicFieldValue);
			}
		}
		return gadget;
	}

	@ApiOperation("Get the users assignable to the gadget")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@GetMapping(value = "{gadgetId}/users", produces = "application/json")
	public ResponseEntity<?> getTheUsersAssignableToTheGadget(@PathVariable String gadgetId) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);

			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);

			if (!connectedUser.isSuperAdministrator()) {
				ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
				if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
					return dashboardPrivilegeError;
			}

			List<User> users = gadget.getProject().getAssignedUsers().stream()
					.map(ProjectUser::getUser)
					.sorted((u1, u2) -> u1.getFullName().compareTo(u2.getFullName()))
					.collect(Collectors.toList());
			// Both system parameters are read from the default account. If either parameter is
			// absent for that account, the resulting exception is caught below and gives 400
			// INVALID_DATA.
			String host = systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
			String workingDir = host + "/" + baseFolder + "/universal-avatars/USER/";
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
			List<UserInfosData> usersData = new ArrayList<>();

			List<String> features = new ArrayList<>();

			// Features come from the account when it has any. Under ON_PREMISE, each Features name
			// is encoded and kept in plain form if the account holds the encoded string; otherwise
			// the stored strings are used as they are. Without account features, the package's
			// features are used, and without either the list stays empty.
			if (account.getAccountFeatures() != null && !account.getAccountFeatures().isEmpty()) {

				if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
					for (Features feature : Features.values()) {
						if (account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
							features.add(feature.name());
						}
					}
				}else{
					features = account.getAccountFeaturesStr();
				}

			} else if (account.getAccountPackage() != null) {

				features = account.getAccountPackage().getPackageFeaturesStr();

			}

			for (User user : users) {

				usersData.add(new UserInfosData(
						user.getId().toString(),
						user.getEmail(),
						"",
						user.getFullName(),
						user.getLanguage().getCode(),
						user.getUserRole().getName(),
						user.getUserRole().getId().toString(),
						user.getAccount().getName(),
						QacoverageUtils.getUserStatusStr(user.isEnabled()),
						dateFormatter.format(user.getCreatedAt()),
						user.getAvatar() != null ? workingDir + user.getAvatar().getFileName() :
								host + "/" + baseFolder
										+ "/attachments/" + user.getAccount().getId().toString()
										+ "/user/" + user.getId().toString() + "/" + user.getPhoto().getId()
										+ user.getPhoto().getExtension(),
						user.getTheme().getId().toString(), user.getTheme().getName(), features

				));
			}

			return new ResponseEntity<>(usersData, HttpStatus.OK);
		} catch (Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
	}

	@ApiOperation("Update the shown users in a gadget")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PutMapping(value = "{gadgetId}/show-users", produces = "application/json")
	public ResponseEntity<?> updateShownUsers(@PathVariable String gadgetId, @RequestBody List<String> usersIds) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);
			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);
			if (!connectedUser.isSuperAdministrator()) {
				ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
				if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
					return dashboardPrivilegeError;
			}

			List<GadgetUser> gadgetUsers = new ArrayList<>();
			for (String userId : usersIds) {
				User user = this.userService.getByAccountAndId(account.getName(), UUID.fromString(userId));
				if (user == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.BAD_REQUEST
					);
				}
				gadgetUsers.add(new GadgetUser(user));
			}

			gadget.setAssignedUsers(gadgetUsers);
			gadget = this.gadgetService.save(gadget);

			// The rolling window is applied after the save, so only the response sees the
			// recomputed dates and the stored dates are left as they were.
			if (!gadget.getIntervalReference().equals(IntervalReferenceType.BETWEEN.name())) {
				gadget.setCriteriaStartDate(calculateStartDate(gadget.getIntervalReference()));
				gadget.setCriteriaEndDate(Date.from(LocalDate.now().plusDays(1).atStartOfDay().minusSeconds(1).atZone(ZoneId.of(serverTimezone)).toInstant()));
			}
			CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
			GadgetData auxGadgetData = new GadgetData();
			GadgetData gadgetData = new GadgetData();
			auxGadgetData.setIntervalReference(gadget.getIntervalReference());
			criteriaDatesData = getCriteriaDates(auxGadgetData, gadget, connectedUser.getAccount().getTimezone());

			if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name())) {
				gadgetData = buildSingleResultGadgetData(gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
			} else {
				gadgetData = buildGadgetTopicFieldData(connectedUser, gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), gadget.getDateReference());
			}
			return new ResponseEntity<>(gadgetData, HttpStatus.OK);
		} catch (Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
	}

	@ApiOperation("Move gadgets positions ")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PatchMapping(value = "/move", produces = "application/json")
	public ResponseEntity<?> moveGadget(@RequestBody List<MovedGadgetData> movedGadgetData) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			List<Gadget> gadgets = new ArrayList<>();
			for (MovedGadgetData movedGadgetItem : movedGadgetData) {
				Gadget gadget = gadgetService.get(UUID.fromString(movedGadgetItem.getId()));
				if (gadget == null)
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND
					);
				if (!connectedUser.isSuperAdministrator()) {
					ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
					if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
						return dashboardPrivilegeError;
				}
				Account account = gadget.getDashboard().getAccount();
				if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
					return new ResponseEntity<>(
							new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
							HttpStatus.BAD_REQUEST
					);
				gadgets.add(gadget);
			}

			// gadgets was filled in request order, so index i pairs each gadget with its own
			// MovedGadgetData; for example, entry 0 with x = 2, y = 5 moves the first listed
			// gadget there.
			for (int i = 0; i < movedGadgetData.size(); i++) {
				gadgets.get(i).setxPosition(movedGadgetData.get(i).getX());
				gadgets.get(i).setyPosition(movedGadgetData.get(i).getY());
				this.gadgetService.save(gadgets.get(i));
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(
				new MessageResponseData(GadgetControllerResponseMessages.GADGETS_MOVED.name()),
				HttpStatus.OK
		);
	}

	@ApiOperation("Change interval reference")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PatchMapping(value = "{gadgetId}/change-interval-reference", produces = "application/json")
	public ResponseEntity<?> changeIntervalReference(@PathVariable String gadgetId, @RequestBody GadgetData gadgetData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!EnumUtils.isValidEnum(IntervalReferenceType.class, gadgetData.getIntervalReference())) {
			return new ResponseEntity<>(new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);
			if (!connectedUser.isSuperAdministrator()) {
				ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
				if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
					return dashboardPrivilegeError;
			}
			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);

			// The new interval reference is written to the entity before getCriteriaDates runs, so
			// the outer and inner checks there see the same value.
			gadget.setIntervalReference(gadgetData.getIntervalReference());
			if (gadgetData.getIntervalReference().equals(IntervalReferenceType.BETWEEN.name())) {
				// Only BETWEEN stores payload dates. Other types keep whatever dates were stored,
				// and getCriteriaDates either ignores them or clears them (NO_CONSTRAINT).
				gadget.setCriteriaStartDate(formatter.parse(gadgetData.getCriteriaStartDate()));
				gadget.setCriteriaEndDate(formatter.parse(gadgetData.getCriteriaEndDate()));
			}
			CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
			criteriaDatesData = getCriteriaDates(gadgetData, gadget, connectedUser.getAccount().getTimezone());

			// The sprint is validated after the window is computed but before the save. A missing
			// or unknown sprint therefore returns without persisting the new interval reference.
			if (gadgetData.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) {
				if (gadgetData.getSprint() == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.BAD_REQUEST
					);
				}
				Sprint sprint = this.sprintService.getByKeyAndProject(gadgetData.getSprint(), gadget.getProject());
				if (sprint == null) {
					return new ResponseEntity<>(
							new MessageResponseData(GadgetControllerResponseMessages.SPRINT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND
					);
				}
				gadget.setSprint(sprint);
			}
			gadget = this.gadgetService.save(gadget);

			if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name()))
				gadgetData = buildSingleResultGadgetData(gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), connectedUser.getAccount().getTimezone());
			else
				gadgetData = buildGadgetTopicFieldData(connectedUser, gadget, criteriaDatesData.getCriteriaStartDate(), criteriaDatesData.getCriteriaEndDate(), gadget.getDateReference());
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		} catch (ParseException e) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATE.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(gadgetData, HttpStatus.OK);
	}

	@ApiOperation("Change chart type")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PatchMapping(value = "{gadgetId}/chart-type", produces = "application/json")
	public ResponseEntity<?> changeChartType(@PathVariable String gadgetId,
			@RequestBody GadgetData gadgetData) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Gadget gadget = gadgetService.get(UUID.fromString(gadgetId));
			ResponseEntity checkResponse = checkGadget(gadgetData, connectedUser, gadget);
			if (checkResponse != null)
				return checkResponse;
			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);

			gadget.setChartType(gadgetData.getChartType());
			this.gadgetService.save(gadget);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(
				new MessageResponseData(GadgetControllerResponseMessages.GADGET_CHART_TYPE_UPDATED.name()),
				HttpStatus.OK
		);
	}

	@ApiOperation("Resize gadget")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_DASHBOARD')")
	@PatchMapping(value = "resize", produces = "application/json")
	public ResponseEntity<?> resizeGadget(@RequestBody ResizedGadgetData resizedGadgetData) {
		User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			Gadget gadget = gadgetService.get(UUID.fromString(resizedGadgetData.getId()));
			if (gadget == null)
				return new ResponseEntity<>(
						new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND
				);
			if (!connectedUser.isSuperAdministrator()) {
				ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
				if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
					return dashboardPrivilegeError;
			}
			Account account = gadget.getDashboard().getAccount();
			if (QacoverageUtils.isAccountExpired(account) && !connectedUser.isSuperAdministrator())
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST
				);

			gadget.setHeight(resizedGadgetData.getH());
			gadget.setWidth(resizedGadgetData.getW());
			this.gadgetService.save(gadget);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return new ResponseEntity<>(
				new MessageResponseData(GadgetControllerResponseMessages.GADGET_RESIZED.name()),
				HttpStatus.OK
		);
	}

	/**
	 * Gets dashboard privilege error.
	 *
	 * @param connectedUser the connected user
	 * @param gadget        the gadget
	 * @param checkProject  whether the user must also be assigned to the gadget's project
	 * @return the dashboard privilege error
	 */
	public ResponseEntity getDashboardPrivilegeError(User connectedUser, Gadget gadget, boolean checkProject) {
		List<String> dashboardAssignedUserIds = gadget.getDashboard().getAssignedUsers().stream()
				.map(dUser -> dUser.getUser().getId().toString()).collect(Collectors.toList());
		if (!dashboardAssignedUserIds.contains(connectedUser.getId().toString())) {
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.USER_UNASSIGNED_FROM_DASHBOARD.name()),
					HttpStatus.FORBIDDEN);
		}

		if (checkProject) {
			List<String> projectAssignedUserIds = gadget.getProject().getAssignedUsers().stream()
					.map(pUser -> pUser.getUser().getId().toString()).collect(Collectors.toList());
			if (!projectAssignedUserIds.contains(connectedUser.getId().toString())) {
				return new ResponseEntity<>(
						new MessageResponseData(
								DashboardControllerResponseMessages.USER_UNASSIGNED_FROM_PROJECT.name()),
						HttpStatus.FORBIDDEN);
			}
		}

		return null;
	}

	/**
	 * Checks run in a fixed order: a null account gives 404, then a foreign account (names
	 * compared ignoring case) gives 400, then an expired account gives 400. Super administrators
	 * skip the last two.
	 */
	private ResponseEntity checkUserAndAccount(Account account, User connectedUser) {
		if (account == null)
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.DASHBOARD_ACCOUNT_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);

		if (!connectedUser.isSuperAdministrator()
				&& !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName()))
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.INVALID_DASHBOARD_ACCOUNT.name()),
					HttpStatus.BAD_REQUEST);

		if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(account))
			return new ResponseEntity<>(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
					HttpStatus.BAD_REQUEST);
		return null;
	}

	/**
	 * Produces a gadget with one value, one colour (the gadget's own) and one label (the gadget's
	 * name). The counting source depends on the stored category: SPRINT counts sprints and
	 * TEST_RUN with a test-run default field counts test-run test cases. Everything else uses the
	 * generic topic count.
	 */
	private GadgetData buildSingleResultGadgetData(
			Gadget gadget, Timestamp criteriaStartDate, Timestamp criteriaEndDate, String timezone) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String gadgetCat = gadget.getTopicCategory().getName();
		// Under ON_PREMISE, the stored category name is mapped back to its plain enum name by
		// encoding each TopicCategories value and comparing. A name that matches none is returned
		// as stored.
		if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			for(TopicCategories category: TopicCategories.values()){
				if(gadgetCat.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))){
					gadgetCat = category.name();
				}
			}
		// Starts with an empty topic-type list, which only the generic branch fills in below.
		GadgetData gadgetData = new GadgetData(gadget, gadgetCat, new ArrayList<>(), timezone, getAvatarPath());
		String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.TEST_RUN.name()
				: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId());
		String spCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.SPRINT.name()
				: LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(), licenseConfig.getOriginalMachineId());
		int gadgetValue;
		// These comparisons use the stored (possibly encoded) name against trCat and spCat in the
		// same form, not the decoded gadgetCat.
		if(gadget.getTopicCategory().getName().equals(spCat)){
			gadgetValue = this.sprintService.getCount(
					gadget.getProject().getId(),
					gadget.getDateReference(),
					criteriaStartDate,
					criteriaEndDate);
		}else{
			if(gadget.getTopicCategory().getName().equals(trCat) && gadget.getGadgetDefaultFieldValue() != null
					&& testRunDefaultFields.contains(gadget.getGadgetDefaultFieldValue().getName())){
				gadgetValue = this.testRunTestCaseService.countTotalTestRunTestCases(
						gadget,
						criteriaStartDate,
						criteriaEndDate
				);
			}else{
				// The generic count takes the gadget's topic types, category, project, date
				// reference, window, sprint and interval reference. For BY_SPRINT and
				// NO_CONSTRAINT the window bounds arrive as null from getCriteriaDates.
				gadgetValue = this.gadgetService.getCount(
						gadget.getTopicTypes(),
						gadget.getTopicCategory().getId(),
						gadget.getProject().getId(),
						gadget.getDateReference(),
						criteriaStartDate,
						criteriaEndDate,
						gadget.getSprint(),
						gadget.getIntervalReference()
				);
				List<String> topicTypes = gadget.getTopicTypes().stream()
						.map(tt -> tt.getId().toString())
						.collect(Collectors.toList());
				gadgetData.setTopicTypes(topicTypes);
			}
		}

		gadgetData.setValues(Arrays.asList(gadgetValue));
		gadgetData.setColors(Arrays.asList(gadget.getColor()));
		gadgetData.setLabels(Arrays.asList(gadget.getName()));

		return gadgetData;
	}

	/**
	 * Builds a series in one of two shapes. Gadgets with a default field, or a CREATED_BY or
	 * project-user list field, get one value per user, labelled with the user's full name. Other
	 * list fields get one value per configured GadgetTopicFieldValue; plain lists also get a final
	 * UNASSIGNED bucket.
	 */
	private GadgetData buildGadgetTopicFieldData(User connectedUser, Gadget gadget, Timestamp criteriaStartDate, Timestamp criteriaEndDate, String dateReference) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<String> colors = new ArrayList<>();
		List<Integer> values = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		List<UserInfosData> usersData = new ArrayList<>();
		String gadgetCat = gadget.getTopicCategory().getName();
		if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			for(TopicCategories category: TopicCategories.values()){
				if(gadgetCat.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))){
					gadgetCat = category.name();
				}
			}
		if ((gadget.getGadgetDefaultFieldValue() != null)
				|| (gadget.getTopicField() != null
				&& gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.CREATED_BY.name()))
				|| (gadget.getTopicField() != null
						&& gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()))
				|| (gadget.getTopicField() != null
						&& gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))) {
			List<User> users = new ArrayList<>();
			// Users are the gadget's own assigned users in stored order, or all project users
			// sorted by full name when none are assigned.
			if(gadget.getAssignedUsers() == null || gadget.getAssignedUsers().size() == 0){
				users = gadget.getProject().getAssignedUsers().stream()
						.map(ProjectUser::getUser)
						.sorted((u1, u2) -> u1.getFullName().compareTo(u2.getFullName()))
						.collect(Collectors.toList());
			}else{
				for (GadgetUser gadgetUser : gadget.getAssignedUsers()){
					users.add(gadgetUser.getUser());
				}
			}
			List<String> usersNames = new ArrayList<>();
			String host = this.systemParameterService
					.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();
			String baseFolder = this.systemParameterService
					.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
			String workingDir = host + "/" + baseFolder + "/universal-avatars/USER/";
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
			List<String> features = new ArrayList<>();
			Account account = gadget.getDashboard().getAccount();
			if (account.getAccountFeatures() != null && !account.getAccountFeatures().isEmpty()) {
				if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
					for (Features feature : Features.values()) {
						// Encoding failures here are printed and that feature is skipped, so one
						// failure does not stop the gadget from rendering.
						try {
							if (account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
								features.add(feature.name());
							}
						} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
					}
				}else{
					features = account.getAccountFeaturesStr();
				}
			} else if (account.getAccountPackage() != null) {
				features = account.getAccountPackage().getPackageFeaturesStr();
			}
			for (User user : users) {
				usersNames.add(user.getFullName());

				usersData.add(new UserInfosData(
						user.getId().toString(),
						user.getEmail(),
						"",
						user.getFullName(),
						user.getLanguage().getCode(),
						user.getUserRole().getName(),
						user.getUserRole().getId().toString(),
						user.getAccount().getName(),
						QacoverageUtils.getUserStatusStr(user.isEnabled()),
						dateFormatter.format(user.getCreatedAt()),
						user.getAvatar() != null ? workingDir + user.getAvatar().getFileName() :
								host + "/" + baseFolder
										+ "/attachments/" + user.getAccount().getId().toString()
										+ "/user/" + user.getId().toString() + "/" + user.getPhoto().getId()
										+ user.getPhoto().getExtension(),
						user.getTheme().getId().toString(), user.getTheme().getName(), features
				));

				// Topic-based user fields (TOPIC_CREATED_BY default, project-user lists,
				// CREATED_BY) are counted with gadgetService.countTopicsUsers. Any other default
				// field, such as the test-run ones, is counted per user by testRunTestCaseService.
				if((gadget.getGadgetDefaultFieldValue() != null && gadget.getGadgetDefaultFieldValue().getName()
						.equals(GadgetDefaultFieldTypes.TOPIC_CREATED_BY.name())) ||
						(gadget.getTopicField() != null && gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()))
						||(gadget.getTopicField() != null && gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))){

					values.add(this.gadgetService.countTopicsUsers(user, gadget, criteriaStartDate, criteriaEndDate));
				}else if(gadget.getTopicField() != null && gadget.getTopicField().getFieldType().getName().equals(TopicFieldTypes.CREATED_BY.name())){
					values.add(this.gadgetService.countTopicsUsers(user, gadget, criteriaStartDate, criteriaEndDate));
				}else{
					values.add(this.testRunTestCaseService.countTestRunsUsers(user, gadget, criteriaStartDate, criteriaEndDate));
				}

			}

			// The user shape returns no colours, uses user names as labels and includes usersData.
			// The field identifier is the default field's name when one is set, else the topic
			// field id.
			return new GadgetData(gadget, gadgetCat, new GadgetTopicFieldData(colors, usersNames, values),
					connectedUser.getAccount().getTimezone(), getAvatarPath(),
					(gadget.getGadgetDefaultFieldValue() != null) ?
							gadget.getGadgetDefaultFieldValue().getName() : gadget.getTopicField().getId().toString(),
					usersData
			);
		}

		List<GadgetTopicFieldValue> gadgetTopicFieldValues = gadget.getGadgetTopicFieldValues();
		// Each status-list entry contributes its colour, its count and the status title in the
		// connected user's language. No UNASSIGNED bucket is added in this branch.
		if (gadget.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
			for (GadgetTopicFieldValue gadgetTopicFieldValue : gadgetTopicFieldValues) {
				colors.add(gadgetTopicFieldValue.getColor());
				List<UUID> topicTypes = gadget.getTopicTypes()
						.stream()
						.map(TopicType::getId)
						.collect(Collectors.toList());
				values.add(topicService.countTopicFieldStatusListValue(gadgetTopicFieldValue.getTopicFieldStatusListValue().getId(),
						gadget.getTopicCategory().getId(), gadget.getProject().getId(), topicTypes, criteriaStartDate, criteriaEndDate,
						dateReference, gadget.getSprint(), gadget.getIntervalReference()));
				labels.add(gadgetTopicFieldValue.getTopicFieldStatusListValue().getTopicFieldStatus()
						.getTopicFieldStatusTitle(connectedUser.getLanguage().getCode()).getTitle());
			}
		} else {
			List<UUID> topicTypes = gadget.getTopicTypes()
					.stream()
					.map(TopicType::getId)
					.collect(Collectors.toList());
			// Running total of the per-value counts, subtracted below to derive the remainder
			// bucket.
			int assignedValuesCount = 0;
			for (GadgetTopicFieldValue gadgetTopicFieldValue : gadgetTopicFieldValues) {
				colors.add(gadgetTopicFieldValue.getColor());
				int count = topicService.countTopicFieldListValue(gadgetTopicFieldValue.getTopicFieldListValue().getId(),
						gadget.getTopicCategory().getId(), gadget.getProject().getId(), topicTypes, criteriaStartDate,
						criteriaEndDate, dateReference, gadget.getSprint(), gadget.getIntervalReference());
				values.add(count);
				assignedValuesCount += count;
				labels.add(gadgetTopicFieldValue.getTopicFieldListValue().getValue());
			}
			colors.add("UNASSIGNED_COLOR");
			// The UNASSIGNED value is the figure from countEmptyFieldListValue minus the per-value
			// total. For example, 10 from that call with list values counted 3 and 4 gives 10 - 7
			// = 3. It is appended last, with the literal colour token "UNASSIGNED_COLOR".
			values.add(topicService.countEmptyFieldListValue(gadget.getTopicField().getId(),
					gadget.getTopicCategory().getId(), gadget.getProject().getId(), topicTypes, criteriaStartDate,
					criteriaEndDate, dateReference, gadget.getSprint(), gadget.getIntervalReference()) - assignedValuesCount);
			labels.add("UNASSIGNED");
		}
		
		return new GadgetData(gadget, gadgetCat, new GadgetTopicFieldData(colors, labels, values),
				connectedUser.getAccount().getTimezone(), getAvatarPath(),
				gadget.getTopicField().getId().toString(),
				new ArrayList<>()
		);
	}

	/**
	 * Returns null when the gadget exists, the user passes the dashboard check and the requested
	 * chart type belongs to the enum that matches the gadget's result type. Otherwise it returns
	 * the first failing response.
	 */
	private ResponseEntity checkGadget(GadgetData gadgetData, User connectedUser, Gadget gadget) {
		if (gadget == null)
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.GADGET_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND
			);
		if (!connectedUser.isSuperAdministrator()) {
			ResponseEntity dashboardPrivilegeError = getDashboardPrivilegeError(connectedUser, gadget, false);
			if (!connectedUser.isSuperAdministrator() && dashboardPrivilegeError != null)
				return dashboardPrivilegeError;
		}

		if (gadget.getResultType().equals(GadgetResultType.SINGLE_RESULT.name())
				&& !EnumUtils.isValidEnum(GadgetSingleChartType.class, gadgetData.getChartType()))
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);
		if (gadget.getResultType().equals(GadgetResultType.MULTIPLE_RESULT.name())
				&& !EnumUtils.isValidEnum(GadgetMultipleChartType.class, gadgetData.getChartType()))
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST
			);

		return null;
	}

	/**
	 * Returns null start and end for BY_SPRINT and NO_CONSTRAINT; NO_CONSTRAINT also clears the
	 * entity's stored dates. Rolling types run from calculateStartDate to 23:59:59 today. BETWEEN
	 * snaps the stored dates to whole days. Callers keep gadgetData's interval reference equal to
	 * the entity's, since the outer test reads one and the inner tests read the other.
	 */
	private CriteriaDatesData getCriteriaDates(GadgetData gadgetData, Gadget updatedGadget, String timezone) throws ParseException {
		CriteriaDatesData criteriaDatesData = new CriteriaDatesData();
		if (!gadgetData.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) {
			if (updatedGadget.getIntervalReference().equals(IntervalReferenceType.NO_CONSTRAINT.name())) {
				updatedGadget.setCriteriaStartDate(null);
				updatedGadget.setCriteriaEndDate(null);
			} else if (!updatedGadget.getIntervalReference().equals(IntervalReferenceType.BETWEEN.name())) {
				criteriaDatesData.setCriteriaStartDate(
						new Timestamp(calculateStartDate(gadgetData.getIntervalReference()).getTime()));
				criteriaDatesData.setCriteriaEndDate(
						new Timestamp(Date.from(LocalDate.now().plusDays(1).atStartOfDay().minusSeconds(1).atZone(ZoneId.of(serverTimezone)).toInstant()).getTime()));
			} else {
				// The stored date is formatted as yyyy-MM-dd in the given timezone, then read back
				// with the zone-less formatter in the JVM default zone. atStartOfDay/atEndOfDay
				// then give that calendar day's 00:00:00 and 23:59:59. For example, a start stored
				// as midnight of day D in the account zone becomes D 00:00:00.
				SimpleDateFormat newFormatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				formatter.setTimeZone(TimeZone.getTimeZone(timezone));

				criteriaDatesData
						.setCriteriaStartDate(
								Timestamp.valueOf(atStartOfDay(newFormatter.parse(formatter.format(updatedGadget.getCriteriaStartDate())))));
				criteriaDatesData
						.setCriteriaEndDate(
								Timestamp.valueOf(atEndOfDay(newFormatter.parse(formatter.format(updatedGadget.getCriteriaEndDate())))));
			}
		}
		return criteriaDatesData;
	}

	/**
	 * Returns the start of the rolling window as midnight in serverTimezone, counting back from
	 * today's date in the JVM default zone. LAST_2_DAYS starts yesterday, LAST_WEEK starts the
	 * same weekday a week ago, and LAST_TRIMESTER starts three months back. Month arithmetic
	 * clamps to the last valid day: from day 31 into a 30-day month gives day 30. Any other value
	 * returns null.
	 */
	private Date calculateStartDate(String intervalReference) {
		LocalDate today = LocalDate.now();
		switch (intervalReference) {
			case "TODAY":
				return Date.from(today.atStartOfDay(ZoneId.of(serverTimezone)).toInstant());
			case "LAST_2_DAYS":
				return Date.from(today.minusDays(1).atStartOfDay(ZoneId.of(serverTimezone)).toInstant());
			case "LAST_WEEK":
				return Date.from(today.minusWeeks(1).atStartOfDay(ZoneId.of(serverTimezone)).toInstant());
			case "LAST_MONTH":
				return Date.from(today.minusMonths(1).atStartOfDay(ZoneId.of(serverTimezone)).toInstant());
			case "LAST_TRIMESTER":
				return Date.from(today.minusMonths(3).atStartOfDay(ZoneId.of(serverTimezone)).toInstant());
			default:
				return null;
		}
	}

	/**
	 * Checks in order: the dashboard exists, then the user is assigned to it (super administrators
	 * exempt), then the gadget name is not empty, then the dashboard account is not expired (super
	 * administrators exempt). A non-member receives the same DASHBOARD_NOT_FOUND message as a
	 * missing dashboard.
	 */
	private ResponseEntity<?> validateUserAndAccount(GadgetData gadgetData, User connectedUser, Dashboard dashboard) {
		if (dashboard == null) {
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<String> dashboardAssignedUserIds = dashboard.getAssignedUsers().stream()
				.map(dUser -> dUser.getUser().getId().toString()).collect(Collectors.toList());
		if (!connectedUser.isSuperAdministrator()
				&& !dashboardAssignedUserIds.contains(connectedUser.getId().toString()))

			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.DASHBOARD_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST);

		if (QacoverageUtils.isNullOrEmpty(gadgetData.getName())) {
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		Account account = dashboard.getAccount();
		if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(account)) {
			return new ResponseEntity<>(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return null;
	}

	/**
	 * Accepts only a CREATED_BY field or a list-type field, and excludes SPRINT_LIST among the
	 * list types. For example, a non-list text field is rejected with INVALID_TOPIC_FIELD_USED.
	 */
	private ResponseEntity<?> validateTopicField(TopicField usedTopicField) {
		if (usedTopicField == null) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST
			);
		} else if ((!usedTopicField.getFieldType().getName().equals(TopicFieldTypes.CREATED_BY.name())
				&& !usedTopicField.getFieldType().isList())
				|| usedTopicField.getFieldType().getName().equals(TopicFieldTypes.SPRINT_LIST.name())) {
			return new ResponseEntity<>(
					new MessageResponseData(GadgetControllerResponseMessages.INVALID_TOPIC_FIELD_USED.name()),
					HttpStatus.BAD_REQUEST
			);
		}
		return null;
	}

	/**
	 * Rejects bean-validation errors and any of the four enum strings that is not a constant name.
	 * EnumUtils.isValidEnum returns false for null, so a missing value is rejected too. BETWEEN
	 * also needs both criteria dates present and non-empty, and the avatar must have resolved.
	 */
	private ResponseEntity<?> validatePayLoad(BindingResult bindingResult, GadgetData gadgetData, Avatar avatar) {
		if (bindingResult.hasErrors()
				|| !EnumUtils.isValidEnum(GadgetResultType.class, gadgetData.getResultType())
				|| !EnumUtils.isValidEnum(RefreshFrequency.class, gadgetData.getRefreshFrequency())
				|| !EnumUtils.isValidEnum(ReferenceType.class, gadgetData.getDateReference())
				|| !EnumUtils.isValidEnum(IntervalReferenceType.class, gadgetData.getIntervalReference()))
			return new ResponseEntity<>(
					new MessageResponseData(DashboardControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);

		if (gadgetData.getIntervalReference().equals(IntervalReferenceType.BETWEEN.name())
				&& (QacoverageUtils.isNullOrEmpty(gadgetData.getCriteriaStartDate())
						|| QacoverageUtils.isNullOrEmpty(gadgetData.getCriteriaEndDate()))) {
			return new ResponseEntity<>(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (avatar == null) {
			return new ResponseEntity<>(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		return null;
	}

	/**
	 * Linear search that returns the first index whose id equals valueId, or -1 when none does. A
	 * repeated id in the payload always maps to its first position.
	 */
	private int getListValueIndex(List<String> listValueIds, String valueId){
		for (int i = 0; i < listValueIds.size(); i++) {
			if(valueId.equals(listValueIds.get(i))) return i;
		} 
		return -1;
	}

	/**
	 * Base URL for gadget avatar files, read from the default account's parameters. It is fetched
	 * on every render, so each gadget costs two parameter lookups.
	 */
	private String getAvatarPath() {
		String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();
		String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
		return host + "/"+baseFolder+"/universal-avatars/GADGET/";
	}

	/**
	 * The last whole second (23:59:59) of the date's calendar day in serverTimezone, returned as a
	 * zone-less LocalDateTime.
	 */
	public LocalDateTime atEndOfDay(Date date) {
		return date.toInstant().atZone(ZoneId.of(serverTimezone)).toLocalDate().plusDays(1).atStartOfDay().minusSeconds(1);
	}

	/**
	 * Midnight at the start of the date's calendar day in serverTimezone, returned as a zone-less
	 * LocalDateTime that Timestamp.valueOf later reads in the JVM default zone.
	 */
	public LocalDateTime atStartOfDay(Date date) {
		return date.toInstant().atZone(ZoneId.of(serverTimezone)).toLocalDate().atStartOfDay();
	}

}
