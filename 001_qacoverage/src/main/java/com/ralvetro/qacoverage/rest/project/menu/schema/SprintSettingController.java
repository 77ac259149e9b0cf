/*
 * Serves the REST endpoints that configure the sprint board of a project menu schema: which sprint
 * sources feed it, its default length and working days, its ordered columns, and which topic field
 * statuses sit in each column. Nearly every endpoint follows the same path. It resolves the
 * connected user, parses a UUID path value, loads the entity, checks that the user may act on the
 * schema's account, and checks that the account has the SPRINT topic category enabled, using the
 * encoded category name on ON_PREMISE licences. Only then does it call a service. The sprint
 * setting is created lazily, by the first added source or by the first PUT, and it comes with To
 * Do, In Progress and Done columns. Integer order fields on columns and on column statuses are
 * kept in sequence by private helpers that shift the neighbouring rows by one after every move or
 * delete.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintColumnCategories;
import com.ralvetro.qacoverage.persistence.enums.SprintDefaultLengths;
import com.ralvetro.qacoverage.persistence.enums.SprintWorkingDays;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.MoveSprintColumnData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.MoveSprintColumnStatusData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaSprintSettingData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaSprintSourceData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.SprintColumnCategoryData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.SprintColumnData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.SprintColumnStatusData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.SprintColumnStatusInfosData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnCategoryService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.sprint.source.SprintSourceService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.EnumUtils;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route sits under /sprint-setting. Most handlers are guarded by PreAuthorize with a list of
 * authorities, but the GET for the setting itself and the GET for the column list have no
 * PreAuthorize, so only the per-account checks inside them apply.
 */
@RestController
@RequestMapping("/sprint-setting")
@CrossOrigin(value = "*")
@Api(value = "/sprint-setting")
public class SprintSettingController {

	@Autowired
	private SprintSourceService sprintSourceService;
	@Autowired
	private TopicCategoryService topicCategoryService;
	/**
	 * Name of the account whose system parameters supply the FTP folder and host used to build
	 * status icon paths in buildColumnStatusData.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	@Autowired
	private UserService userService;
	@Autowired
	private ProjectMenuSchemaService projectMenuSchemaService;
	@Autowired
	private SprintColumnCategoryService sprintColumnCategoryService;
	@Autowired
	private TopicFieldStatusService topicFieldStatusService;
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private SprintColumnService sprintColumnService;
	/**
	 * Provides the licence type and the original machine id. These decide whether topic category
	 * names are compared and stored in plain or encoded form.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Lists the sprint sources that could still be attached to the schema. These are sources whose
	 * topic category is used by the menu with screens able to carry sprints, minus the sources
	 * already attached.
	 */
	@ApiOperation(value = "Get Available sprint sources by Project Menu Schema Id  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/available-sprint-sources/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAvailableSprintSourcesByProjectMenuSchemaId(@PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The connected user is resolved before any lookup because the account-validity check
		// later needs it.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed id. The surrounding
			// catch turns that into a 400 response with INVALID_DATA.
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// checkUserAccountValidity returns null when the user may act on this account.
			// Otherwise it returns a finished response, which is passed straight back.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// The account stores its enabled categories in the form its licence uses. ON_PREMISE
			// accounts hold the name encoded with the machine id, so the plain SPRINT name is
			// converted before the lookup. If encoding throws, the exception is printed and the
			// plain name is kept.
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());

				} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// An account without the SPRINT category gets 401 SPRINT_NOT_CONFIGURED_TO_ACCOUNT.
			// The same gate repeats in nearly every endpoint below.
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// A menu category counts as usable only when checkSprintListFieldInCategoryScreens accepts
		// all of its screens. A category with no screens passes, because that check returns true
		// on an empty list.
		List<UUID> usedCategories = projectMenuSchema.getProjectMenuTopicCategories().stream()
                .filter(category -> checkSprintListFieldInCategoryScreens(
                        category.getProjectMenuTopicCategoryScreens()))
                .map(ProjectMenuTopicCategory::getTopicCategory).map(AbstractEntity::getId)
                .collect(Collectors.toList());
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		// When the schema has no sprint setting yet, nothing is attached, so the exclusion list is
		// empty and only the category filter applies.
		List<UUID> usedSprintSources = sprintSetting != null
				? sprintSetting.getProjectMenuSprintSources().stream().map(ProjectMenuSprintSource::getSprintSource)
						.map(AbstractEntity::getId).collect(Collectors.toList())
				: List.of();
		// The service receives both id lists: the topic categories to include and the sprint
		// source ids to leave out.
		List<SprintSource> availableSprintSources = sprintSourceService
				.getByTopicCategoryInAndIdNotIn(usedCategories, usedSprintSources);
		// buildAvailableSprintSourcesData turns encoded category names back into readable ones for
		// ON_PREMISE licences.
		return new ResponseEntity(buildAvailableSprintSourcesData(availableSprintSources), HttpStatus.OK);
	}

	

	/**
	 * Attaches one sprint source to the schema. The first attachment also creates the sprint
	 * setting and its default columns, and each attachment seeds the To Do column with the
	 * source's statuses.
	 */
	@ApiOperation(value = "Add sprint source  to Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PostMapping(value = "/sprint-source/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addSprintSourceToProjectMenuSchemaId(@PathVariable String id,
			@RequestBody ProjectMenuSchemaSprintSourceData projectMenuSchemaSprintSourceData)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, InvalidKeySpecException, IOException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		SprintSource sprintSource;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// The sprint source id comes from the request body and goes through the same UUID
			// parsing, so a malformed value also ends in 400 INVALID_DATA.
			sprintSource = sprintSourceService
					.get(UUID.fromString(projectMenuSchemaSprintSourceData.getSprintSourceId()));
			if (sprintSource == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				// Unlike the other endpoints, encoding here is not wrapped in a try. Any crypto or
				// encoding exception propagates out of the method through its throws clause.
				topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,licenseConfig.getOriginalMachineId());
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);

		// Attaching the same source twice is refused with 400. Equality is tested with isEqualTo
		// on each attached link's source.
		if (sprintSetting != null && sprintSetting.getProjectMenuSprintSources().stream()
				.filter(item -> item.getSprintSource().isEqualTo(sprintSource)).count() > 0) {
			return new ResponseEntity(new MessageResponseData(
					ProjectMenuSchemaControllerResponseMessages.SPRINT_TYPE_ALREADY_ADDED.name()),
					HttpStatus.BAD_REQUEST);
		}
		// sprintSetting may still be null here. saveSprintSettingSource handles that case by
		// creating and saving a new setting first.
		ProjectMenuSprintSource sprintSettingSource = saveSprintSettingSource(sprintSetting, projectMenuSchema,
				sprintSource, connectedUser);
		return new ResponseEntity(buildProjectMenuSprintSourceData(sprintSettingSource), HttpStatus.CREATED);
	}

	

	/**
	 * Returns the sprint sources already attached to the schema as DTOs, or an empty list when no
	 * setting exists. Here the whole body sits inside the try, so an IllegalArgumentException from
	 * any step maps to 400.
	 */
	@ApiOperation(value = "Get sprint types for a Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/sprint-sources/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getSprintSourcesForProjectMenuSchema(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			ProjectMenuSchema projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
						
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,	licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
			ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
			List<ProjectMenuSprintSource> usedSprintSources = sprintSetting != null
					? sprintSetting.getProjectMenuSprintSources()
					: new ArrayList<>();
			List<ProjectMenuSchemaSprintSourceData> returnedList = new ArrayList<>();
			// A source whose DTO cannot be built because name decoding throws is printed and left
			// out. The remaining sources are still returned with 200.
			usedSprintSources.forEach(type -> {
				try {
					returnedList.add(buildProjectMenuSprintSourceData(type));
				} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			});
			return new ResponseEntity(returnedList, HttpStatus.OK);
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Creates or updates the sprint setting of a schema from the body. Default length and working
	 * days are checked against their enums by exact constant name before anything is written.
	 */
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PutMapping(value = "/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity saveProjectMenuSprintSetting(@PathVariable String id,
			@RequestBody ProjectMenuSchemaSprintSettingData projectMenuSchemaSettingData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// A null or empty default length is accepted at this point. Any other value must match a
		// SprintDefaultLengths constant name exactly, case included, because EnumUtils.isValidEnum
		// compares names literally.
		if (!QacoverageUtils.isNullOrEmpty(projectMenuSchemaSettingData.getDefaultSprintLength())
				&& !EnumUtils.isValidEnum(SprintDefaultLengths.class,
						projectMenuSchemaSettingData.getDefaultSprintLength())) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.WRONG_SPRINT_LENGTH.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Every working day must be a SprintWorkingDays constant name. For example, a list of
		// three valid names plus one unknown word gives a count of 1 and a 400
		// WRONG_SPRINT_WORKING_DAYS. A null list skips the check.
		if (projectMenuSchemaSettingData.getWorkingDays() != null && projectMenuSchemaSettingData.getWorkingDays()
				.stream().filter(day -> !EnumUtils.isValidEnum(SprintWorkingDays.class, day)).count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.WRONG_SPRINT_WORKING_DAYS.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The setting is re-read inside patchProjectMenuSprintSetting rather than reused from
		// here.
		patchProjectMenuSprintSetting(projectMenuSchema, projectMenuSchemaSettingData);
		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_SETTING_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns the schema's sprint setting. Working days are stored as one semicolon-joined string
	 * and split back into a list; for example, "A;B;C" becomes [A, B, C].
	 */
	@GetMapping(value = "/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getProjectMenuSprintSetting(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		// With no setting yet, the response carries an empty id, TWO_WEEKS as the length, and a
		// working-days list that holds one empty string rather than being empty.
		ProjectMenuSchemaSprintSettingData returnedData = sprintSetting != null
				? new ProjectMenuSchemaSprintSettingData(sprintSetting.getId().toString(),
						sprintSetting.getDefaultSprintLength(),
						Arrays.asList(sprintSetting.getWorkingDays().split(";")))
				: new ProjectMenuSchemaSprintSettingData("", SprintDefaultLengths.TWO_WEEKS.name(), List.of(""));
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	/**
	 * Detaches a sprint source from its schema. It first removes the column-status rows for
	 * statuses that only the removed source's screens contribute, and it deactivates the setting
	 * when no source remains.
	 */
	@ApiOperation(value = "Delete Sprint Source from Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@DeleteMapping(value = "/sprint-source/{menuSprintSourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity deleteSprintSourceItem(@PathVariable String menuSprintSourceId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			ProjectMenuSprintSource projectMenuSprintSource = projectMenuSchemaService
					.getProjectMenuSprintSource(UUID.fromString(menuSprintSourceId));
			// The lookup is by the link id (ProjectMenuSprintSource), not by the sprint source id
			// itself.
			if (projectMenuSprintSource == null) {

				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SPRINT_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSprintSource.getProjectMenuSprintSetting().getProjectMenuSchema().getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// A schema already used by any project cannot lose a source; the request gets 401
			// PROJECT_MENU_SCHEMA_USED.
			if (!projectMenuSprintSource.getProjectMenuSprintSetting().getProjectMenuSchema().getProjects()
					.isEmpty()) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}
			ProjectMenuSchema projectMenuSchema = projectMenuSprintSource.getProjectMenuSprintSetting()
					.getProjectMenuSchema();
			// These are the topic screens under the removed source's topic category in this menu.
			// Their STATUS_LIST values are the candidates for removal from the board.
			List<TopicScreen> screens = projectMenuSchema
					.getProjectMenuTopicCategory(projectMenuSprintSource.getSprintSource().getTopicCategory().getName())
					.getProjectMenuTopicCategoryScreens().stream().map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
					.map(TopicTypeScreen::getTopicScreen).collect(Collectors.toList());
			List<TopicTypeScreen> allTopicTypeScreens = projectMenuSchema.getProjectMenuTopicCategoryScreens()
					.stream().map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).collect(Collectors.toList());
			Set<UUID> usedStatusValues = new HashSet<>();
			// This list still contains the category of the source being removed. The loop below
			// skips screens of that category through the isEqualTo test, so only the other
			// attached categories contribute to usedStatusValues.
			List<UUID> existingTopicCategories = projectMenuSprintSource.getProjectMenuSprintSetting()
											.getProjectMenuSprintSources().stream()
											.map(item -> item.getSprintSource().getTopicCategory().getId())
											.collect(Collectors.toList());
			System.out.println(existingTopicCategories.size());
			// This collects every status value that screens of other still-attached categories
			// also use. Such a status stays on the board even though the removed source also
			// offered it.
			for(TopicTypeScreen topicTypeScreen : allTopicTypeScreens) {
				if(!topicTypeScreen.getTopicType().getTopicCategory().isEqualTo(projectMenuSprintSource.getSprintSource().getTopicCategory())
						&& existingTopicCategories.contains(topicTypeScreen.getTopicType().getTopicCategory().getId())) {
					System.out.println("yes in");
					TopicField statusField = topicTypeScreen.getTopicScreen().getTopicFields().stream()
							.filter(field -> field.getFieldType().getName()
									.equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
							.findFirst().orElse(null);
					usedStatusValues.addAll(statusField.getTopicFieldStatusListValue().stream()
							.map(TopicFieldStatusListValue::getTopicFieldStatus).map(AbstractEntity::getId)
							.collect(Collectors.toSet()));
				}				
			}
			System.out.println(usedStatusValues.size());
			// For each screen of the removed category, only its first STATUS_LIST field is
			// examined. The statuses absent from usedStatusValues then lose all their
			// column-status rows.
			for (TopicScreen screen : screens) {
				TopicField statusField = screen.getTopicFields().stream()
						.filter(field -> field.getFieldType().getName()
								.equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
						.findFirst().orElse(null);

				System.out.println("used screesn");
				if (statusField != null) {
					for (TopicFieldStatusListValue value : statusField.getTopicFieldStatusListValue()) {
						if (!usedStatusValues.contains(value.getTopicFieldStatus().getId())) {
							List<ProjectMenuSprintColumnStatus> toBeDeleted = sprintColumnService
									.getColumnStatusesByTopicFieldStatus(value.getTopicFieldStatus());
							System.out.println("delete statuses");
							for (ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus : toBeDeleted) {
								// Statuses that come after the deleted one in its column are
								// shifted down first, so orders stay in sequence. For example,
								// deleting order 2 out of 1, 2, 3 turns the 3 into a 2.
								reorderColumnStatusesAfterDelete(projectMenuSprintColumnStatus);
								System.out.println("delete status col");
								sprintColumnService.deleteStatus(projectMenuSprintColumnStatus);
							}
						}
					}
				}
			}
			// The source link is removed only after its statuses are cleared from the columns.
			deleteSprintSource(projectMenuSprintSource, projectMenuSchema);

		} catch (Exception exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_TYPE_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes the link and removes it from the first sprint setting in the schema's list, then
	 * saves that setting. It then runs checkSprintSettingAfterDeleteSources to deactivate the
	 * board if this was the last source.
	 */
	private void deleteSprintSource(ProjectMenuSprintSource projectMenuSprintSource,
			ProjectMenuSchema projectMenuSchema)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		System.out.println("deleting source from sprint");
		projectMenuSchemaService.deleteProjectMenuSprintSource(projectMenuSprintSource);
		projectMenuSchema.getProjectMenuSprintSetting().get(0)
				.removeProjectMenuSprintSource(projectMenuSprintSource);
		projectMenuSchemaService
				.saveSprintSetting(projectMenuSchema.getProjectMenuSprintSetting().get(0));

		checkSprintSettingAfterDeleteSources(projectMenuSchema);
	}

	/**
	 * Lists the column categories that can be chosen for a new column. Non-unique categories
	 * always appear. A unique category appears only when a setting exists and none of its columns
	 * already uses that category.
	 */
	@ApiOperation(value = "Get Sprint column categories for a Project Menu Schema    ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/column-categories/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getColumnCategoriesByProjectMenuSchemaId(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		List<SprintColumnCategoryData> availableCategories = new ArrayList<>();
		List<SprintColumnCategory> categories = sprintColumnCategoryService.getAllCategories();
		for (SprintColumnCategory sprintColumnCategory : categories) {
			// When sprintSetting is null, the parenthesised test is true, so every unique category
			// is skipped. Only non-unique ones are returned before the sprint is first configured.
			if (sprintColumnCategory.isUnique()
					&& (sprintSetting == null || sprintSetting.getProjectMenuSprintColumns().stream()
							.map(ProjectMenuSprintColumn::getSprintColumnCategory)
							.filter(cat -> cat.isEqualTo(sprintColumnCategory)).count() != 0))
				continue;
			availableCategories.add(new SprintColumnCategoryData(sprintColumnCategory.getId().toString(),
					sprintColumnCategory.getName()));
		}
		return new ResponseEntity(availableCategories, HttpStatus.OK);
	}

	/**
	 * Lists the categories a given column may be switched to. A column currently in TO_DO may keep
	 * TO_DO or take any non-unique category. Any other column is offered only non-unique
	 * categories.
	 */
	@ApiOperation(value = "Get Sprint column categories for a Project Menu Schema and a column   ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/column-categories/project-menu/{id}/column/{columnId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getColumnCategoriesByProjectMenuSchemaIdAndColumn(@PathVariable String id,
			@PathVariable String columnId) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			ProjectMenuSchema projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ProjectMenuSprintColumn projectMenuSprintColumn = sprintColumnService.getColumn(UUID.fromString(columnId));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
			List<SprintColumnCategoryData> availableCategories = new ArrayList<>();
			List<SprintColumnCategory> categories = sprintColumnCategoryService.getAllCategories();
			// The match on TO_DO ignores case, both for the column's category and for the
			// candidates.
			if (projectMenuSprintColumn.getSprintColumnCategory().getName()
					.equalsIgnoreCase(SprintColumnCategories.TO_DO.name())) {
				for (SprintColumnCategory sprintColumnCategory : categories) {
					if (sprintColumnCategory.getName().equalsIgnoreCase(SprintColumnCategories.TO_DO.name())) {
						availableCategories.add(new SprintColumnCategoryData(
								sprintColumnCategory.getId().toString(), sprintColumnCategory.getName()));
					} else if (!sprintColumnCategory.isUnique()) {
						availableCategories.add(new SprintColumnCategoryData(
								sprintColumnCategory.getId().toString(), sprintColumnCategory.getName()));
					}
				}

			} else {
				for (SprintColumnCategory sprintColumnCategory : categories) {
					if (!sprintColumnCategory.isUnique()) {
						availableCategories
								.add(new SprintColumnCategoryData(sprintColumnCategory.getId().toString(),
										sprintColumnCategory.getName()));
					}
				}
			}
			return new ResponseEntity(availableCategories, HttpStatus.OK);
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns the schema's columns sorted by order, each with its statuses, or an empty list when
	 * no setting exists. No PreAuthorize applies here, only the account and category checks.
	 */
	@ApiOperation(value = "Get Sprint columns  for a Project Menu Schema    ")
	@GetMapping(value = "/columns/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getColumnsByProjectMenuSchemaId(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(buildSprintColumnsData(projectMenuSchema), HttpStatus.OK);
	}

	/**
	 * Returns the statuses that the menu's screens offer for the attached sources but that no
	 * column holds yet. Without a setting, the request gets 401.
	 */
	@ApiOperation(value = "Get Available statuses  for project Menu Schema sprint columns  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/available-statuses/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAvailableStatusesByProjectMenuSchemaId(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		if (sprintSetting == null) {
			return new ResponseEntity(new MessageResponseData(
					ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
					HttpStatus.UNAUTHORIZED);
		}
		List<SprintColumnStatusData> returnedData = new ArrayList<>();
		getAvailableStatusesByProjectMenu(projectMenuSchema, sprintSetting)
				.forEach(st -> returnedData.add(buildColumnStatusData(st, null)));
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	/**
	 * Builds two id sets and leaves the final selection to
	 * topicFieldStatusService.getStatusesNotUsed. usedStatuses holds every status already placed
	 * in any column of this setting. menuStatuses holds the values of the visible STATUS_LIST
	 * fields on screens whose topic type belongs to an attached source's category.
	 */
	private List<TopicFieldStatus> getAvailableStatusesByProjectMenu(ProjectMenuSchema projectMenuSchema,
			ProjectMenuSprintSetting sprintSetting) {
		Set<UUID> usedStatuses = new HashSet<>();
		for (ProjectMenuSprintColumn column : sprintSetting.getProjectMenuSprintColumns()) {
			usedStatuses.addAll(
					column.getProjectMenuSprintColumnStatuses().stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
							.map(AbstractEntity::getId).collect(Collectors.toSet()));
		}
		Set<UUID> menuStatuses = new HashSet<>();
		List<TopicField> fields = new ArrayList<>();
		List<UUID> categories = sprintSetting.getProjectMenuSprintSources().stream()
				.map(ProjectMenuSprintSource::getSprintSource).map(SprintSource::getTopicCategory).map(AbstractEntity::getId)
				.collect(Collectors.toList());
		projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
				.filter(typeScreen -> QacoverageUtils.checkItemInList(typeScreen.getTopicType().getTopicCategory().getId(),
						categories))
				.forEach(item -> fields.addAll(item.getTopicScreen().getVisibleTopicFields()));
		// The field type name is compared with the literal "STATUS_LIST" ignoring case, which here
		// plays the role of TopicFieldTypes.STATUS_LIST used elsewhere.
		fields.stream().filter(field -> field.getFieldType().getName().equalsIgnoreCase("STATUS_LIST"))
				.forEach(item -> item
						.getTopicFieldStatusListValue()
						.forEach(status -> menuStatuses.add(status.getTopicFieldStatus().getId())));
		return topicFieldStatusService.getStatusesNotUsed(usedStatuses, menuStatuses);
	}

	/**
	 * Moves a column so that it directly follows the column named in the body's after field. Both
	 * columns must belong to the user's account unless the user is a super administrator.
	 */
	@ApiOperation(value = "Move Sprint column  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PatchMapping(value = "/column/move/{columnId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity moveColumn(@PathVariable String columnId,
			@RequestBody MoveSprintColumnData moveSprintColumnData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			ProjectMenuSprintColumn projectMenuSprintColumn = sprintColumnService.getColumn(UUID.fromString(columnId));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator() && !projectMenuSprintColumn.getProjectMenuSprintSetting()
					.getProjectMenuSchema().getAccount().isEqualTo(connectedUser.getAccount())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			ProjectMenuSprintColumn afterProjectMenuSprintColumn = sprintColumnService
					.getColumn(UUID.fromString(moveSprintColumnData.getAfter()));
			if (afterProjectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!isColumnOfUserAccount(afterProjectMenuSprintColumn, connectedUser)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			// If the column already sits directly after the target, the move is refused with 400.
			// For example, target order 3 and column order 4 gives 3 + 1 == 4.
			if (afterProjectMenuSprintColumn.getOrder() + 1 == projectMenuSprintColumn.getOrder()) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_SPRINT_COLUMMN_POSITION.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Moving towards a higher order takes the target's order, while moving towards a lower
			// one takes the target's order plus one. For example, moving order 2 after order 4
			// sets it to 4, and moving order 5 after order 2 sets it to 3.
			if (projectMenuSprintColumn.getOrder() < afterProjectMenuSprintColumn.getOrder()) {
				reorderColumnRightMove(projectMenuSprintColumn, afterProjectMenuSprintColumn);
			} else
				reorderColumnLeftMove(projectMenuSprintColumn, afterProjectMenuSprintColumn);

		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_MOVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Adds a column to an existing sprint setting and returns the full column list with 201. The
	 * new column is placed just before the current last column.
	 */
	@ApiOperation(value = "Add Sprint column to a projectMenu")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value = "/column/project-menu/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addSprintColumn(@PathVariable String id, @RequestBody SprintColumnData sprintColumnData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		SprintColumnCategory sprintColumnCategory;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Ownership here is checked by comparing account names ignoring case, not with
			// isEqualTo as the column-based endpoints do.
			if (!connectedUser.isSuperAdministrator() && !projectMenuSchema.getAccount().getName()
					.equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// Both a name and a category id are required. A missing one gives 400 before any
			// category lookup.
			if (QacoverageUtils.isNullOrEmpty(sprintColumnData.getName())
					|| QacoverageUtils.isNullOrEmpty(sprintColumnData.getSprintColumnCategoryId())) {
				return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}
			sprintColumnCategory = sprintColumnCategoryService
					.getById(UUID.fromString(sprintColumnData.getSprintColumnCategoryId()));
			if (sprintColumnCategory == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		// A column can only be added after a source or a PUT has created the setting; otherwise
		// the request gets 401 SPRINT_NOT_CONFIGURED_YET.
		if (sprintSetting == null) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_YET.name()),
					HttpStatus.UNAUTHORIZED);
		}
		// A unique category may appear on at most one column of the setting. A second one is
		// refused with 401.
		if (sprintColumnCategory.isUnique() && sprintSetting.getProjectMenuSprintColumns().stream()
				.map(ProjectMenuSprintColumn::getSprintColumnCategory).filter(cat -> cat.isEqualTo(sprintColumnCategory))
				.count() > 0) {
			return new ResponseEntity(new MessageResponseData(
					ProjectMenuSchemaControllerResponseMessages.UNIQUE_SPRINT_COLUMN_CATEGORY_ALREADY_ADDED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		saveNewSprintColumn(sprintColumnData, sprintColumnCategory, sprintSetting);
		return new ResponseEntity(buildSprintColumnsData(projectMenuSchema), HttpStatus.CREATED);
	}

	/**
	 * Updates a column's name and/or category. Only non-empty fields in the body are applied, and
	 * a category change must respect uniqueness.
	 */
	@ApiOperation(value = "Edit Sprint column in a projectMenu")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "/column", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity editSprintColumn(@RequestBody SprintColumnData sprintColumnData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			ProjectMenuSprintColumn projectMenuSprintColumn = sprintColumnService
					.getColumn(UUID.fromString(sprintColumnData.getId()));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator() && !projectMenuSprintColumn.getProjectMenuSprintSetting()
					.getProjectMenuSchema().getAccount().isEqualTo(connectedUser.getAccount())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (!QacoverageUtils.isNullOrEmpty(sprintColumnData.getSprintColumnCategoryId())) {
				ProjectMenuSprintSetting sprintSetting = projectMenuSprintColumn.getProjectMenuSprintSetting();
				SprintColumnCategory sprintColumnCategory = sprintColumnCategoryService
						.getById(UUID.fromString(sprintColumnData.getSprintColumnCategoryId()));
				if (sprintColumnCategory == null) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_CATEGORY_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// Uniqueness is tested against the other columns only. Re-sending the column's own
				// unique category is therefore accepted.
				if (sprintColumnCategory.isUnique()
						&& sprintSetting.getProjectMenuSprintColumns().stream()
								.filter(col -> !col.isEqualTo(projectMenuSprintColumn))
								.map(ProjectMenuSprintColumn::getSprintColumnCategory)
								.filter(cat -> cat.isEqualTo(sprintColumnCategory)).count() > 0) {
					return new ResponseEntity(
							new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.UNIQUE_SPRINT_COLUMN_CATEGORY_ALREADY_ADDED.name()),
							HttpStatus.UNAUTHORIZED);

				}
			}
			// patchColumn looks the category up again by id. The checks above guarantee it exists
			// and is allowed.
			patchColumn(projectMenuSprintColumn, sprintColumnData);
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_UPDATED.name()),
				HttpStatus.OK);
	}

	

	/**
	 * Deletes a column. Protected columns and columns that still hold statuses are refused, and
	 * the following columns are shifted down to close the gap.
	 */
	@ApiOperation(value = "Delete Sprint column in a projectMenu")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "/column/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity deleteSprintColumn(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			ProjectMenuSprintColumn projectMenuSprintColumn = sprintColumnService.getColumn(UUID.fromString(id));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator() && !projectMenuSprintColumn.getProjectMenuSprintSetting()
					.getProjectMenuSchema().getAccount().isEqualTo(connectedUser.getAccount())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			// saveDefaultSprintColumn creates To Do and Done with canBeDeleted false, so those
			// default columns are always refused here.
			if (!projectMenuSprintColumn.isCanBeDeleted()) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_SHOULD_NOT_BE_DELETED.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// A column must be emptied of statuses, for example by moving them, before it can be
			// deleted.
			if (!projectMenuSprintColumn.getProjectMenuSprintColumnStatuses().isEmpty()) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_CONTAINS_STATUSES.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// The following columns are renumbered and saved before the delete call. Their new
			// orders are written even if the delete then fails.
			reorderColumnAfterDelete(projectMenuSprintColumn);
			sprintColumnService.delete(projectMenuSprintColumn);
		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (DataIntegrityViolationException e) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMN_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Adds a topic field status to a column and places it according to after. A null after leaves
	 * it at the end, "first" (any case) puts it at the top, and a column-status id puts it right
	 * after that status.
	 */
	@ApiOperation(value = "Add status to column")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PostMapping(value = "/column/{id}/status", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addStatusToColumnId(@PathVariable String id,
			@RequestBody SprintColumnStatusData sprintColumnStatusData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSprintColumn projectMenuSprintColumn;
		TopicFieldStatus topicFieldStatus;
		try {
			projectMenuSprintColumn = sprintColumnService.getColumn(UUID.fromString(id));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator() && !projectMenuSprintColumn.getProjectMenuSprintSetting()
					.getProjectMenuSchema().getAccount().isEqualTo(connectedUser.getAccount())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (QacoverageUtils.isNullOrEmpty(sprintColumnStatusData.getStatusId())) {
				return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}
			topicFieldStatus = topicFieldStatusService.get(UUID.fromString(sprintColumnStatusData.getStatusId()));
			if (topicFieldStatus == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// The same status cannot appear twice in one column; a second add gets 401
			// STATUS_ALREADY_ADDED.
			if (projectMenuSprintColumn.getProjectMenuSprintColumnStatuses().stream()
					.map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
					.filter(st -> st.isEqualTo(topicFieldStatus)).count() > 0) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.STATUS_ALREADY_ADDED.name()),
						HttpStatus.UNAUTHORIZED);
			}
			String after = sprintColumnStatusData.getAfter();
			// The after status is checked for account ownership only when the id resolves.
			// Ownership is tested through the column the after status belongs to.
			if (after != null && !after.equalsIgnoreCase("first")) {
				ProjectMenuSprintColumnStatus afterStatus = sprintColumnService.getColumnStatus(UUID.fromString(after));
				if (afterStatus != null
						&& !isColumnOfUserAccount(afterStatus.getProjectMenuSprintColumn(), connectedUser)) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				}
			}

		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Placement happens in saveNewSprintColumnStatus. The response carries the new
		// column-status id alongside the status data.
		ProjectMenuSprintColumnStatus newStatus = saveNewSprintColumnStatus(projectMenuSprintColumn, topicFieldStatus,
				sprintColumnStatusData.getAfter());
		return new ResponseEntity(buildColumnStatusData(topicFieldStatus, newStatus.getId().toString()),
				HttpStatus.CREATED);
	}

	/**
	 * Moves a column status into a column, possibly a different one, and then within that column
	 * relative to after. The status and the target column must both belong to the user's account.
	 */
	@ApiOperation(value = "Move Sprint column  status")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PatchMapping(value = "/column/status/{id}/move", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity moveColumnStatus(@PathVariable String id,
			@RequestBody MoveSprintColumnStatusData moveSprintColumnStatusData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus = sprintColumnService
					.getColumnStatus(UUID.fromString(id));
			if (projectMenuSprintColumnStatus == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator() && !projectMenuSprintColumnStatus.getProjectMenuSprintColumn()
					.getProjectMenuSprintSetting().getProjectMenuSchema().getAccount()
					.isEqualTo(connectedUser.getAccount())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (moveSprintColumnStatusData.getColumnId() == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_SPRINT_COLUMMN.name()),
						HttpStatus.BAD_REQUEST);
			}
			ProjectMenuSprintColumn projectMenuSprintColumn = sprintColumnService
					.getColumn(UUID.fromString(moveSprintColumnStatusData.getColumnId()));
			if (projectMenuSprintColumn == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!isColumnOfUserAccount(projectMenuSprintColumn, connectedUser)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Moving to another column first appends the status at the end of the target (last
			// order + 1) and saves it. Any repositioning below then works on that new order.
			if (!projectMenuSprintColumn.isEqualTo(projectMenuSprintColumnStatus.getProjectMenuSprintColumn())) {
				projectMenuSprintColumnStatus.setProjectMenuSprintColumn(projectMenuSprintColumn);
				projectMenuSprintColumnStatus
						.setOrder(sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1);
				sprintColumnService.saveColumnStatus(projectMenuSprintColumnStatus);
			}
			// If after is null, no further reordering happens. The status stays at the end of a
			// new column or where it was in the same column.
			if ("first".equalsIgnoreCase(moveSprintColumnStatusData.getAfter())) {
				reorderColumnStatusesAfterMoveToFirst(projectMenuSprintColumnStatus);
			} else if (moveSprintColumnStatusData.getAfter() != null) {
				ProjectMenuSprintColumnStatus afteProjectMenuSprintColumnStatus = sprintColumnService
						.getColumnStatus(UUID.fromString(moveSprintColumnStatusData.getAfter()));
				if (afteProjectMenuSprintColumnStatus == null) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_STATUS_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				if (!isColumnOfUserAccount(afteProjectMenuSprintColumnStatus.getProjectMenuSprintColumn(),
						connectedUser)) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				}
				// A status with a lower order than the target moves down and takes the target's
				// order, and the statuses in between each lose one. Otherwise it moves up and
				// takes target order + 1, and the ones in between each gain one. For example, 2
				// after 5 gives 5, while 5 after 2 gives 3.
				if (projectMenuSprintColumnStatus.getOrder() < afteProjectMenuSprintColumnStatus.getOrder()) {
					reorderColumnStatusDownMove(projectMenuSprintColumnStatus, afteProjectMenuSprintColumnStatus);
				} else {
					reorderColumnStatusUpMove(projectMenuSprintColumnStatus, afteProjectMenuSprintColumnStatus);
				}
			}

		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.SPRINT_COLUMMN_MOVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Reports which topic types in the menu use a given status. A screen counts when any visible
	 * STATUS_LIST field on it lists the status. Each matching screen yields its topic type name
	 * and that type's category name.
	 */
	@ApiOperation(value = "Get Status Infos ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/status/{statusId}/project-menu/{menuId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getStatusInfos(@PathVariable String statusId, @PathVariable String menuId) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		TopicFieldStatus topicFieldStatus;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(menuId));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Like addSprintColumn, this compares account names ignoring case, and super
			// administrators bypass the check.
			if (!connectedUser.isSuperAdministrator() && !projectMenuSchema.getAccount().getName()
					.equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			String topicCategory = TopicCategories.SPRINT.name();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				
				try {
					topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory,
							licenseConfig.getOriginalMachineId());
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SPRINT_NOT_CONFIGURED_TO_ACCOUNT.name()),
						HttpStatus.UNAUTHORIZED);
			}
			topicFieldStatus = topicFieldStatusService.get(UUID.fromString(statusId));
			if (topicFieldStatus == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {

			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<TopicTypeScreen> screensUsingStatus = projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
				.filter(item -> item.getTopicScreen().getVisibleTopicFields().stream()
						.filter(field -> field.getFieldType().getName().equalsIgnoreCase("STATUS_LIST")
								&& field.getTopicFieldStatusListValue().stream()
										.map(TopicFieldStatusListValue::getTopicFieldStatus)
										.filter(st -> st.isEqualTo(topicFieldStatus)).count() > 0)
						.count() > 0)
				.collect(Collectors.toList());
		List<SprintColumnStatusInfosData> returnedData = new ArrayList<>();
		screensUsingStatus.forEach(item -> returnedData.add(new SprintColumnStatusInfosData(
				item.getTopicType().getName(), item.getTopicType().getTopicTypeCategory().getName())));
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	/**
	 * Super administrators pass for any column. Everyone else must own the account of the column's
	 * setting's schema.
	 */
	private boolean isColumnOfUserAccount(ProjectMenuSprintColumn column, User connectedUser) {
		return connectedUser.isSuperAdministrator() || column.getProjectMenuSprintSetting().getProjectMenuSchema()
				.getAccount().isEqualTo(connectedUser.getAccount());
	}

	/**
	 * Converts sources into DTOs. On ON_PREMISE licences the stored category name is encoded, so
	 * every TopicCategories constant is encoded with the machine id and compared until one
	 * matches. If none matches, the stored name is sent unchanged.
	 */
	private List<ProjectMenuSchemaSprintSourceData> buildAvailableSprintSourcesData(
			List<SprintSource> availableSprintSources)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		List<ProjectMenuSchemaSprintSourceData> returnedList = new ArrayList<>();
		for (SprintSource sprintSource : availableSprintSources) {
			String categoryName = sprintSource.getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category: TopicCategories.values()) {					
					// This costs one encode call per enum constant for each source in the list.
					if(categoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						categoryName = category.name();
					}
				}
			}						
			returnedList.add(new ProjectMenuSchemaSprintSourceData(sprintSource.getId().toString(), sprintSource.getName(),
					sprintSource.getTopicCategory().getId().toString(),categoryName));
		}

		return returnedList;
	}

	/**
	 * Applies the PUT body to the setting. Working days are joined with ";". The default length is
	 * always replaced by the request value, even when that value is null or empty, while working
	 * days are replaced only when sent.
	 */
	private void patchProjectMenuSprintSetting(ProjectMenuSchema projectMenuSchema,
			ProjectMenuSchemaSprintSettingData projectMenuSchemaSettingData) {
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		String workingDays = projectMenuSchemaSettingData.getWorkingDays() != null
				? String.join(";", projectMenuSchemaSettingData.getWorkingDays())
				: null;
		if (sprintSetting == null) {
			// On first creation without working days, the first five SprintWorkingDays constants
			// are joined, giving five names separated by four semicolons.
			if (workingDays == null) {
				workingDays = "";
				for (int count = 0; count < 5; count++) {
					workingDays = workingDays + (count == 0 ? "" : ";") + SprintWorkingDays.values()[count];
				}
			}
			// A setting created here starts active. It gets the same three default columns as one
			// created by saveSprintSettingSource.
			sprintSetting = new ProjectMenuSprintSetting(projectMenuSchemaSettingData.getDefaultSprintLength(),
					workingDays, true, projectMenuSchema);
			// The order 0 in this data object is ignored. saveDefaultSprintColumn computes the
			// order from the current last column.
			saveDefaultSprintColumn(new SprintColumnData("To Do", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.TO_DO.name()), sprintSetting);
			saveDefaultSprintColumn(new SprintColumnData("In Progress", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.IN_PROGRESS.name()), sprintSetting);
			saveDefaultSprintColumn(new SprintColumnData("Done", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.DONE.name()), sprintSetting);

		} else {
			sprintSetting.setDefaultSprintLength(projectMenuSchemaSettingData.getDefaultSprintLength());

			if (workingDays != null) {
				sprintSetting.setWorkingDays(workingDays);
			}
		}
		projectMenuSchemaService.saveSprintSetting(sprintSetting);
	}

	/**
	 * Builds the DTO for an attached source. It carries the link id, the sprint source id and
	 * name, and the category id with its readable name, decoded the same way as in
	 * buildAvailableSprintSourcesData.
	 */
	private ProjectMenuSchemaSprintSourceData buildProjectMenuSprintSourceData(
			ProjectMenuSprintSource sprintSettingType)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String categoryName = sprintSettingType.getSprintSource().getTopicCategory().getName();
		if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			for(TopicCategories category: TopicCategories.values()) {					
				if(categoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
					categoryName = category.name();
				}
			}
		}	
		return new ProjectMenuSchemaSprintSourceData(sprintSettingType.getId().toString(),sprintSettingType.getSprintSource().getId().toString(),sprintSettingType.getSprintSource().getName(),sprintSettingType.getSprintSource().getTopicCategory().getId().toString(), categoryName);
	}

	/**
	 * Returns true only when every screen whose topic type category name does not contain "SUB_"
	 * has visible fields of both the PROJECT_USER_LIST_SINGLE_CHOICE and SPRINT_LIST types.
	 * Screens under SUB_ categories are ignored, and an empty list gives true.
	 */
	private boolean checkSprintListFieldInCategoryScreens(
			List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens) {
		for (ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen : projectMenuTopicCategoryScreens) {
			if (!projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName()
					.contains("SUB_")) {
				List<String> usedFieldTypes = projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen()
						.getVisibleTopicFields().stream().map(TopicField::getFieldType).map(TopicFieldType::getName)
						.collect(Collectors.toList());
				// containsAll checks presence only. A screen with several fields of one of these
				// types still passes when the other type is also present.
				if (!usedFieldTypes
						.containsAll(Arrays.asList(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name(),
								TopicFieldTypes.SPRINT_LIST.name()))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Links a sprint source to the schema and returns the saved link. It creates or reactivates
	 * the setting, adds a SPRINT entry to the menu's topic categories, and places the source's
	 * uncovered statuses into the To Do column.
	 */
	private ProjectMenuSprintSource saveSprintSettingSource(ProjectMenuSprintSetting sprintSetting,
			ProjectMenuSchema projectMenuSchema, SprintSource sprintSource, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		ProjectMenuSprintColumn toDoColumn = null;
		// A new setting gets TWO_WEEKS, the first five working-day constants and active status. It
		// is saved before its three default columns so that they can refer to it. The To Do column
		// is kept as the target for statuses.
		if (sprintSetting == null) {
			String workingDays = "";
			for (int count = 0; count < 5; count++) {
				workingDays = workingDays + (count == 0 ? "" : ";") + SprintWorkingDays.values()[count];
			}
			sprintSetting = projectMenuSchemaService
					.saveSprintSetting(
							new ProjectMenuSprintSetting(SprintDefaultLengths.TWO_WEEKS.name(), workingDays,
									true, projectMenuSchema));

			toDoColumn = saveDefaultSprintColumn(new SprintColumnData("To Do", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.TO_DO.name()), sprintSetting);
			saveDefaultSprintColumn(new SprintColumnData("In Progress", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.IN_PROGRESS.name()), sprintSetting);
			saveDefaultSprintColumn(new SprintColumnData("Done", 0), sprintColumnCategoryService
					.getSprintColumnCategoryByName(SprintColumnCategories.DONE.name()), sprintSetting);
		} else {
			sprintSetting.setActive(true);
			sprintSetting = projectMenuSchemaService.saveSprintSetting(sprintSetting);
			// For an existing setting, the first column whose category name equals TO_DO exactly,
			// case included, becomes the target.
			for (ProjectMenuSprintColumn column : sprintSetting.getProjectMenuSprintColumns()) {
				if (column.getSprintColumnCategory().getName().equals(SprintColumnCategories.TO_DO.name())
						&& toDoColumn == null) {
					toDoColumn = column;
				}
			}
		}
		List<ProjectMenuTopicCategoryTitle> titles = List.of(new ProjectMenuTopicCategoryTitle(TopicCategories.SPRINT.name(), "",
				connectedUser.getAccount().getLanguage()));
		// This test is the reverse of the others. Only SAAS keeps the plain SPRINT name, and every
		// other licence type uses the encoded form.
		String topicCategory = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.SPRINT.name()
				: LicenseValuesCryptor.sha1Encode(TopicCategories.SPRINT.name(),
						licenseConfig.getOriginalMachineId());
		// The new menu category entry is placed after the current last one. Its single title uses
		// the SPRINT name, an empty description and the account's language.
		projectMenuSchema.addProjectMenuTopicCategory(new ProjectMenuTopicCategory(
				projectMenuSchemaService.getLastTopicCategoryOrder(projectMenuSchema) + 1, projectMenuSchema,
				topicCategoryService.getTopicCategoryByName(topicCategory), titles));

		ProjectMenuSprintSource projectMenuSprintSource = projectMenuSchemaService.saveProjectMenuSprintSource(
				new ProjectMenuSprintSource(sprintSetting, sprintSource));

		List<TopicScreen> screens = projectMenuSchema
				.getProjectMenuTopicCategory(sprintSource.getTopicCategory().getName()).getProjectMenuTopicCategoryScreens()
				.stream().map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
				.collect(Collectors.toList());
		// The setting is read again after the link is saved. Its id then scopes the check of which
		// statuses already sit in one of its columns.
		sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		for (TopicScreen screen : screens) {
			TopicField statusField = screen.getTopicFields().stream()
					.filter(field -> field.getFieldType().getName()
							.equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.findFirst().orElse(null);
			UUID sprintSettingsId = sprintSetting.getId();

			if (statusField != null) {
				for (TopicFieldStatusListValue value : statusField.getTopicFieldStatusListValue()) {
					// A status goes into To Do only if no column of this setting holds it yet.
					// Statuses already placed elsewhere on this board are left where they are.
					if (value.getTopicFieldStatus().getProjectMenuSprintColumnStatuses().stream()
							.filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().getId()
									.equals(sprintSettingsId))
							.count() == 0) {
						saveNewSprintColumnStatus(toDoColumn, value.getTopicFieldStatus());
					}
				}
			}
		}
				

		return projectMenuSprintSource;
	}

	/**
	 * Appends a status at the end of the column, at last order + 1, unless that column already
	 * holds it. Statuses in other columns are not examined.
	 */
	private void saveNewSprintColumnStatus(ProjectMenuSprintColumn projectMenuSprintColumn,
			TopicFieldStatus topicFieldStatus) {
		List<ProjectMenuSprintColumnStatus> statuses = sprintColumnService.getColumnStatuses(projectMenuSprintColumn);
		if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
				.noneMatch(st -> st.isEqualTo(topicFieldStatus))) {
			ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(
					sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1, projectMenuSprintColumn,
					topicFieldStatus);
			sprintColumnService.saveColumnStatus(status);
		}

	}

	/**
	 * Runs after a source is detached. When the setting has no sources left, it is saved as
	 * inactive, with its columns kept, and the SPRINT entry is removed from the menu's topic
	 * categories.
	 */
	private void checkSprintSettingAfterDeleteSources(ProjectMenuSchema projectMenuSchema)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		if (sprintSetting.getProjectMenuSprintSources().isEmpty()) {

			sprintSetting.setActive(false);
			projectMenuSchemaService.saveSprintSetting(sprintSetting);
			// The SPRINT name is encoded only on ON_PREMISE licences to find the menu entry that
			// was stored for it.
			String spCat = "SPRINT";
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				spCat = LicenseValuesCryptor.sha1Encode(spCat, licenseConfig.getOriginalMachineId());
			}
			ProjectMenuTopicCategory projectMenuSprintCategory = projectMenuSchema
					.getProjectMenuTopicCategory(spCat);
			// Categories after the removed one are shifted down before it is removed, so the
			// remaining menu orders stay in sequence.
			reorderMenuTopicCategoryAfterDelete(projectMenuSprintCategory);
			projectMenuSchema.removeProjectMenuTopicCategory(projectMenuSprintCategory);
			projectMenuSchemaService.save(projectMenuSchema);
		}
	}

	/**
	 * Each category returned by getMenuTopicCategoryAfterSelected moves up by one position; for
	 * example, orders 4 and 5 become 3 and 4 when order 3 is removed.
	 */
	private void reorderMenuTopicCategoryAfterDelete(ProjectMenuTopicCategory menuTopicCategory) {
		List<ProjectMenuTopicCategory> nextCategories = projectMenuSchemaService
				.getMenuTopicCategoryAfterSelected(menuTopicCategory);
		for (ProjectMenuTopicCategory category : nextCategories) {
			int oldOrder = category.getOrder();
			category.setOrder(oldOrder - 1);
			projectMenuSchemaService.saveProjectMenuTopicCategory(category);
		}
	}

	/**
	 * Closes the gap left by a deleted column. Each column returned by getColumnsAfterSelected has
	 * its order lowered by one and is saved.
	 */
	private void reorderColumnAfterDelete(ProjectMenuSprintColumn projectMenuSprintColumn) {
		List<ProjectMenuSprintColumn> nextCols = sprintColumnService.getColumnsAfterSelected(projectMenuSprintColumn);
		for (ProjectMenuSprintColumn col : nextCols) {
			int oldOrder = col.getOrder();
			col.setOrder(oldOrder - 1);
			sprintColumnService.saveColumn(col);
		}
	}

	/**
	 * The moved column takes the target's order. Every column in the service's between-range is
	 * lowered by one, which fills the slot the column left behind.
	 */
	private void reorderColumnRightMove(ProjectMenuSprintColumn projectMenuSprintColumn,
			ProjectMenuSprintColumn afterProjectMenuSprintColumn) {

		List<ProjectMenuSprintColumn> nextCols = sprintColumnService.getColumnsBetweenSelected(projectMenuSprintColumn,
				afterProjectMenuSprintColumn);
		projectMenuSprintColumn.setOrder(afterProjectMenuSprintColumn.getOrder());
		sprintColumnService.saveColumn(projectMenuSprintColumn);
		for (ProjectMenuSprintColumn col : nextCols) {
			int oldOrder = col.getOrder();
			col.setOrder(oldOrder - 1);
			sprintColumnService.saveColumn(col);
		}
	}

	/**
	 * The moved column takes target order + 1. Every column in the between-range is raised by one
	 * to make room.
	 */
	private void reorderColumnLeftMove(ProjectMenuSprintColumn projectMenuSprintColumn,
			ProjectMenuSprintColumn afterProjectMenuSprintColumn) {
		List<ProjectMenuSprintColumn> nextCols = sprintColumnService.getColumnsBetweenSelected(projectMenuSprintColumn,
				afterProjectMenuSprintColumn);
		projectMenuSprintColumn.setOrder(afterProjectMenuSprintColumn.getOrder() + 1);
		sprintColumnService.saveColumn(projectMenuSprintColumn);
		for (ProjectMenuSprintColumn col : nextCols) {
			int oldOrder = col.getOrder();
			col.setOrder(oldOrder + 1);
			sprintColumnService.saveColumn(col);
		}
	}

	/**
	 * Used when a status moves towards lower orders, and when a newly appended status is placed
	 * after another. The status takes the target's order + 1, and each status in the between-range
	 * is raised by one.
	 */
	private void reorderColumnStatusUpMove(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus,
			ProjectMenuSprintColumnStatus afteProjectMenuSprintColumnStatus) {
		List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService
				.geColumnStatusesBetweenSelected(projectMenuSprintColumnStatus, afteProjectMenuSprintColumnStatus);
		projectMenuSprintColumnStatus.setOrder(afteProjectMenuSprintColumnStatus.getOrder() + 1);
		sprintColumnService.saveColumnStatus(projectMenuSprintColumnStatus);
		for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
			int oldOrder = st.getOrder();
			st.setOrder(oldOrder + 1);
			sprintColumnService.saveColumnStatus(st);
		}
	}

	/**
	 * Used when a status moves towards higher orders. It takes the target's order, and each status
	 * in the between-range is lowered by one.
	 */
	private void reorderColumnStatusDownMove(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus,
			ProjectMenuSprintColumnStatus afteProjectMenuSprintColumnStatus) {
		List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService
				.geColumnStatusesBetweenSelected(projectMenuSprintColumnStatus, afteProjectMenuSprintColumnStatus);
		projectMenuSprintColumnStatus.setOrder(afteProjectMenuSprintColumnStatus.getOrder());
		sprintColumnService.saveColumnStatus(projectMenuSprintColumnStatus);
		for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
			int oldOrder = st.getOrder();
			st.setOrder(oldOrder - 1);
			sprintColumnService.saveColumnStatus(st);
		}
	}

	/**
	 * Orders are numbered from 1. Every status before the selected one moves down a place, then
	 * the selected one is set to 1. For example, moving order 3 among 1, 2, 3 gives 2, 3 and then
	 * 1.
	 */
	private void reorderColumnStatusesAfterMoveToFirst(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
		List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService
				.getColumnStatusesBeforeSelected(projectMenuSprintColumnStatus);
		for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
			int oldOrder = st.getOrder();
			st.setOrder(oldOrder + 1);
			sprintColumnService.saveColumnStatus(st);
		}
		projectMenuSprintColumnStatus.setOrder(1);
		sprintColumnService.saveColumnStatus(projectMenuSprintColumnStatus);
	}

	/**
	 * Lowers by one the order of every status after the given one. It must run before that status
	 * is deleted so the column stays in sequence.
	 */
	private void reorderColumnStatusesAfterDelete(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
		List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService
				.getColumnStatusesAfterSelected(projectMenuSprintColumnStatus);
		for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
			int oldOrder = st.getOrder();
			st.setOrder(oldOrder - 1);
			sprintColumnService.saveColumnStatus(st);
		}

	}

	/**
	 * Columns are sorted by their order field. The statuses inside each column keep the entity
	 * collection's order and are not sorted here.
	 */
	private List<SprintColumnData> buildSprintColumnsData(ProjectMenuSchema projectMenuSchema) {
		List<SprintColumnData> returnedColumns = new ArrayList<>();
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		if (sprintSetting != null) {
			Comparator<ProjectMenuSprintColumn> ordered = Comparator
					.comparing(ProjectMenuSprintColumn::getOrder);
			List<ProjectMenuSprintColumn> columns = sprintSetting.getProjectMenuSprintColumns().stream().sorted(ordered)
					.collect(Collectors.toList());
			for (ProjectMenuSprintColumn col : columns) {
				List<SprintColumnStatusData> columnStatuses = new ArrayList<>();
				col.getProjectMenuSprintColumnStatuses()
						.forEach(st -> columnStatuses.add(buildColumnStatusData(st.getTopicFieldStatus(),
								st.getId().toString())));
				returnedColumns
						.add(new SprintColumnData(col.getId().toString(), col.getName(),
								col.getSprintColumnCategory().getColor(), col.getOrder(),
								col.getSprintColumnCategory().getId().toString(),
								col.getSprintColumnCategory().getName(), col.isCanBeDeleted(), columnStatuses));
			}
		}

		return returnedColumns;
	}

	/**
	 * Builds the DTO for one status. Titles are sorted alphabetically by title text. Exactly one
	 * of avatarKey and mediaId is set, depending on whether the status has an avatar. statusID is
	 * the column-status id, or null when the status is not on a column.
	 */
	private SprintColumnStatusData buildColumnStatusData(TopicFieldStatus topicFieldStatus, String statusID) {
		List<TopicFieldStatusTitleData> titles = new ArrayList<>();
		Comparator<TopicFieldStatusTitle> ascendingComparator = Comparator
				.comparing(TopicFieldStatusTitle::getTitle);
		List<TopicFieldStatusTitle> topicFieldStatusTitles = topicFieldStatusService
				.getTitlesByFieldStatusId(topicFieldStatus.getId()).stream().sorted(ascendingComparator)
				.collect(Collectors.toList());
		Avatar avatar = topicFieldStatus.getAvatar();
		// Both system parameters are read from the default account on every call, so building a
		// column list runs two lookups per status.
		String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
				defaultAccountName).getValue();
		String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
				defaultAccountName).getValue();
		// With an avatar, the path is relative to the base folder. Without one, it starts with the
		// host and runs through attachments/<account id>/status-field/<status id>/. The icon id
		// and its extension are joined without a separator, so the extension value supplies any
		// dot.
		String iconPath = avatar != null
				? baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString()
						+ "/status-field/" + topicFieldStatus.getId().toString() + "/"
						+ topicFieldStatus.getIcon().getId() + topicFieldStatus.getIcon().getExtension();
		String mediaId = null;
		String avatarKey = null;

		if (avatar != null) {
			avatarKey = topicFieldStatus.getAvatar().getKey();
		} else {
			mediaId = topicFieldStatus.getIcon().getId().toString();
		}

		topicFieldStatusTitles.stream().forEach(e -> titles.add(
				new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

		return new SprintColumnStatusData(statusID, topicFieldStatus.getId().toString(), titles, iconPath,
				avatarKey, mediaId, topicFieldStatus.getColor());
	}

	/**
	 * Only non-empty name and category id values are applied before the column is saved. Callers
	 * validate the category beforehand.
	 */
	private void patchColumn(ProjectMenuSprintColumn projectMenuSprintColumn, SprintColumnData sprintColumnData) {
		if (!QacoverageUtils.isNullOrEmpty(sprintColumnData.getSprintColumnCategoryId())) {
			projectMenuSprintColumn.setSprintColumnCategory(sprintColumnCategoryService
					.getById(UUID.fromString(sprintColumnData.getSprintColumnCategoryId())));
		}
		if (!QacoverageUtils.isNullOrEmpty(sprintColumnData.getName())) {
			projectMenuSprintColumn.setName(sprintColumnData.getName());
		}
		sprintColumnService.saveColumn(projectMenuSprintColumn);
	}

	/**
	 * Appends a column after the current last one. Three calls on a fresh setting therefore give
	 * consecutive orders in call order. To Do and Done are marked not deletable, and In Progress
	 * stays deletable.
	 */
	private ProjectMenuSprintColumn saveDefaultSprintColumn(SprintColumnData sprintColumnData,
			SprintColumnCategory sprintColumnCategory, ProjectMenuSprintSetting sprintSetting) {
		boolean canBeDeleted = true;
		if (sprintColumnCategory.getName().equalsIgnoreCase(SprintColumnCategories.TO_DO.name())
				|| sprintColumnCategory.getName().equalsIgnoreCase(SprintColumnCategories.DONE.name()))
			canBeDeleted = false;

		ProjectMenuSprintColumn col = new ProjectMenuSprintColumn(sprintColumnData.getName(),
				sprintColumnService.getLastColumnOrder(sprintSetting) + 1, canBeDeleted, sprintSetting,
				sprintColumnCategory);
		return sprintColumnService.saveColumn(col);
	}

	/**
	 * Inserts before the final column. The new column takes the last column's order, and the last
	 * column is then raised by one. For example, with orders 1, 2, 3 the new column gets 3 and the
	 * old last gets 4. This relies on the setting already having at least one column.
	 */
	private void saveNewSprintColumn(SprintColumnData sprintColumnData, SprintColumnCategory sprintColumnCategory,
			ProjectMenuSprintSetting sprintSetting) {
		ProjectMenuSprintColumn lastCol = sprintColumnService.getLastColumn(sprintSetting);
		ProjectMenuSprintColumn col = new ProjectMenuSprintColumn(sprintColumnData.getName(), lastCol.getOrder(), true,
				sprintSetting, sprintColumnCategory);
		sprintColumnService.saveColumn(col);
		lastCol.setOrder(lastCol.getOrder() + 1);
		sprintColumnService.saveColumn(lastCol);
	}

	/**
	 * Appends the status at last order + 1 and saves it, then repositions it. "first" moves it to
	 * order 1. An after id moves it to just after that status unless it already follows it; for
	 * example, after order 1 with new order 4 gives 2, while after order 3 with new order 4 leaves
	 * it at 4.
	 */
	private ProjectMenuSprintColumnStatus saveNewSprintColumnStatus(ProjectMenuSprintColumn projectMenuSprintColumn,
			TopicFieldStatus topicFieldStatus, String after) {
		ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(
				sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1, projectMenuSprintColumn,
				topicFieldStatus);
		ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus = sprintColumnService.saveColumnStatus(status);
		if ("first".equalsIgnoreCase(after)) {
			reorderColumnStatusesAfterMoveToFirst(projectMenuSprintColumnStatus);
		} else if (after != null) {
			ProjectMenuSprintColumnStatus afteProjectMenuSprintColumnStatus = sprintColumnService
					.getColumnStatus(UUID.fromString(after));
			if (afteProjectMenuSprintColumnStatus.getOrder() + 1 != projectMenuSprintColumnStatus.getOrder()) {
				reorderColumnStatusUpMove(projectMenuSprintColumnStatus, afteProjectMenuSprintColumnStatus);
			}
		}
		return projectMenuSprintColumnStatus;
	}

}
