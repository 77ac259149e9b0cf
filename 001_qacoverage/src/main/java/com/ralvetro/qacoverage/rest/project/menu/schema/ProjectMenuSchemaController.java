/*
 * Serves the REST API for an account's project menu schemas. It lists and reads schemas, creates,
 * edits and deletes them, and arranges which topic type screens appear in each schema, grouped
 * into ordered menu categories that carry per-language titles. Each endpoint first loads the
 * connected user, resolves the account it acts on (by name or from the loaded entity) and passes
 * it to QacoverageUtils.checkUserAccountValidity, returning that utility's response whenever it is
 * non-null. Menu categories and the screens within a category hold integer orders, and the private
 * reorder helpers shift them by one when an item is moved or removed; a move to the top sets order
 * 1. Under an ON_PREMISE license, topic category names are stored as sha1Encode values keyed by
 * the machine id, so the builders map them back to TopicCategories constant names before returning
 * them.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicTypeCategories;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.MoveProjectMenuItem;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaCategoryData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaCategoryTitleData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaDataList;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaPatchScreenData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaScreenData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaTopicTypeData;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaTopicTypeScreenData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeData;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.type.screen.TopicTypeScreenService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints live under /project-menu-schema and accept cross-origin calls from any origin. Apart
 * from the account-check utility's own responses, handlers answer with DTOs or with a
 * MessageResponseData holding the name() of a response-message enum constant, paired with an HTTP
 * status.
 */
@RestController
@RequestMapping("/project-menu-schema")
@CrossOrigin(origins = "*")
@Api(value = "/project-menu-schema")
public class ProjectMenuSchemaController {

	@Autowired
	private AccountService accountService;

	@Autowired
	private UserService userService;

	@Autowired
	private ProjectMenuSchemaService projectMenuSchemaService;

	@Autowired
	private TopicTypeScreenService topicTypeScreenService;

	@Autowired
	private SystemParameterService systemParameterService;

	/**
	 * Name of the account whose system parameters "ftp_host_url" and "ftp_folder_path" build the
	 * avatar base URL for topic types, read from the account.default property.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	@Autowired
	private LanguageService languageService;

	/**
	 * Its license type decides whether topic category names are compared and looked up in plain
	 * form or as sha1Encode values made with getOriginalMachineId().
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Returns one page of the account's schemas plus the total count under the same filter, so a
	 * client can work out the number of pages; page arrives 1-based.
	 */
	@ApiOperation(value = "Get All Project Menu Schemas By Account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/account/{accountName}", produces = "application/json")
	public ResponseEntity getAllProjectMenuSchemasByAccountPerPage(@PathVariable String accountName,
			@RequestParam(required = true) int page, @RequestParam(required = true) int limit,
			@RequestParam(required = false) String search)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The connected user is needed both for the account check and for the timezone used when
		// formatting each schema's creation date.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// A non-null result is a ready error response for a user who may not act on this account,
		// and it is returned unchanged.
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;

		// Client pages start at 1, while the service receives an index one lower; e.g. page=3 with
		// limit=20 is passed as index 2.
		int selectedPage = page - 1;
		List<ProjectMenuSchema> projectMenuSchemas;
		int total = 0;
		// A null or empty search term selects the unfiltered query and count; otherwise both the
		// page and the total are restricted by the same keyword, so they stay consistent.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			projectMenuSchemas = projectMenuSchemaService.getAllPerPageAndKeyword(selectedPage, limit, search,
					connectedUser, accountName);
			total = projectMenuSchemaService.countAllByKeyword(search, connectedUser, accountName);
		} else {
			projectMenuSchemas = projectMenuSchemaService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
			total = projectMenuSchemaService.countAll(connectedUser, accountName);
		}

		List<ProjectMenuSchemaData> menuSchemaDatas = new ArrayList<>();
		for (ProjectMenuSchema projectMenuSchema : projectMenuSchemas)
			menuSchemaDatas.add(buildProjectMenuSchemaData(projectMenuSchema, connectedUser));

		// The total covers every matching schema, not only the ones on this page.
		return new ResponseEntity(new ProjectMenuSchemaDataList(total, menuSchemaDatas), HttpStatus.OK);

	}

	/**
	 * Unpaged variant that also admits MANAGE_PROJECT holders and returns a bare JSON array
	 * instead of the count-plus-list wrapper.
	 */
	@ApiOperation(value = "Get All Project Menu Schemas By Account ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS','MANAGE_PROJECT')")
	@GetMapping(value = "/account/{accountName}/all", produces = "application/json")
	public ResponseEntity getAllProjectMenuSchemasByAccount(@PathVariable String accountName)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;

		// Every schema of the account is mapped with buildProjectMenuSchemaData, the same mapping
		// the paged endpoint uses.
		List<ProjectMenuSchema> projectMenuSchemas = projectMenuSchemaService.getAllByAccount(accountName);

		List<ProjectMenuSchemaData> menuSchemaDatas = new ArrayList<>();
		for (ProjectMenuSchema projectMenuSchema : projectMenuSchemas)
			menuSchemaDatas.add(buildProjectMenuSchemaData(projectMenuSchema, connectedUser));

		return new ResponseEntity(menuSchemaDatas, HttpStatus.OK);

	}

	/**
	 * The lookup comes before the account check because the account is known only from the loaded
	 * schema; an unknown id yields 404 and a malformed one 400.
	 */
	@ApiOperation(value = "Get   Project Menu Schema By Id  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' ,'MANAGE_PROJECT')")
	@GetMapping(value = "/{id}", produces = "application/json")
	public ResponseEntity getProjectMenuSchemaById(@PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuSchema projectMenuSchema;

		try {
			// UUID.fromString throws IllegalArgumentException for a string that is not a UUID,
			// which the catch below maps to INVALID_DATA.
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			// Only malformed ids land here; a well-formed id that matches nothing is handled by
			// the null check above.
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Built outside the try, so it runs only after the schema was found and access was
		// granted.
		return new ResponseEntity(buildProjectMenuSchemaData(projectMenuSchema, connectedUser), HttpStatus.OK);

	}

	/**
	 * Creates a schema after checking required fields, account access, name uniqueness within the
	 * account and that the account has no default yet when a default is requested; responds 201
	 * without the new id.
	 */
	@ApiOperation(value = "Add Project Menu Schema")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value = "", produces = "application/json")
	public ResponseEntity addProjectMenuSchema(@RequestBody ProjectMenuSchemaData projectMenuSchemaData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Account name, name and the isDefault flag are required; the description may be absent
		// and is stored as given.
		if (QacoverageUtils.isNullOrEmpty(projectMenuSchemaData.getAccountName())
				|| QacoverageUtils.isNullOrEmpty(projectMenuSchemaData.getName())
				|| projectMenuSchemaData.getIsDefault() == null) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The account is resolved from the body's account name, and the same object is later
		// attached to the new schema.
		Account account = accountService.getByName(projectMenuSchemaData.getAccountName());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		if (userAccountValidity != null)
			return userAccountValidity;

		// Names are unique per account: an existing schema with this name in the same account
		// rejects the request with 400.
		if (projectMenuSchemaService.getProjectMenuSchemaByNameAndAccountName(
				projectMenuSchemaData.getName(), projectMenuSchemaData.getAccountName()) != null) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.USED_PROJECT_MENU_SCHEMA_NAME.name()),
					HttpStatus.BAD_REQUEST);
		}

		// getIsDefault() is known to be non-null here, so unboxing cannot throw; a second default
		// for an account is refused with 401 rather than replacing the current one.
		if (projectMenuSchemaData.getIsDefault() && projectMenuSchemaService.getDefaultMenuByAccountName(
				projectMenuSchemaData.getAccountName()) != null) {
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.DEFAULT_PROJECT_MENU_SCHEMA_ALREADY_SET.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// Persisted only after every check has passed, so a rejected request writes nothing.
		saveNewProjectMenuSchema(projectMenuSchemaData, account);

		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_ADDED.name()),
				HttpStatus.CREATED);
	}

	/**
	 * Partial update: the schema id comes from the body, and patchProjectMenuSchema applies only a
	 * non-empty name, a non-empty description and a non-null isDefault.
	 */
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "", produces = "application/json")
	public ResponseEntity editProjectMenuSchema(@RequestBody ProjectMenuSchemaData projectMenuSchemaData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;

		try {
			// A malformed id in the body raises IllegalArgumentException and yields INVALID_DATA.
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(projectMenuSchemaData.getId()));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The rename check runs only when a name is sent. The name may match this very schema, so
		// resending the current name is accepted.
		if (!QacoverageUtils.isNullOrEmpty(projectMenuSchemaData.getName())) {
			ProjectMenuSchema existingMenuSchema = projectMenuSchemaService.getProjectMenuSchemaByNameAndAccountName(
					projectMenuSchemaData.getName(), projectMenuSchema.getAccount().getName());
			// isEqualTo separates "another schema already uses the name" from "the schema found is
			// this one".
			if (existingMenuSchema != null && !existingMenuSchema.isEqualTo(projectMenuSchema)) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.USED_PROJECT_MENU_SCHEMA_NAME.name()),
						HttpStatus.BAD_REQUEST);
			}
		}

		// All checks are finished before any field is changed.
		patchProjectMenuSchema(projectMenuSchema, projectMenuSchemaData);

		return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_UPDATED.name())
				, HttpStatus.OK);
	}

	/**
	 * Deletes a comma-separated list of schema ids, handled one by one in request order. The first
	 * id that fails stops the loop and its error is returned; schemas earlier in the list have
	 * already been deleted by then.
	 */
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "", produces = "application/json")
	public ResponseEntity deleteProjectMenuSchema(@RequestParam(required = true) String ids) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuSchema projectMenuSchema;
		// Ids are split on commas only, so each piece must be a bare UUID string.
		String[] idsArray = ids.split(",");
		for (String id : idsArray) {
			try {
				projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
				if (projectMenuSchema == null) {
					return new ResponseEntity(
							new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
						projectMenuSchema.getAccount());
				if (userAccountValidity != null)
					return userAccountValidity;
				// A schema still referenced by projects or account packages is refused with 401
				// PROJECT_MENU_SCHEMA_USED.
				if (!projectMenuSchema.getProjects().isEmpty() || !projectMenuSchema.getAccountPackages().isEmpty()) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_USED.name()),
							HttpStatus.UNAUTHORIZED);
				}
				// Dependent rows go first: the sprint setting, then each category's screens and
				// titles, then the category, and only then the schema itself.
				if (projectMenuSchemaService.getSprintSetting(projectMenuSchema) != null)
					projectMenuSchemaService.deleteSprintSetting(projectMenuSchemaService.getSprintSetting(projectMenuSchema));
				for (ProjectMenuTopicCategory cat : projectMenuSchema.getProjectMenuTopicCategories()) {
					cat.getProjectMenuTopicCategoryScreens()
							.forEach(item -> projectMenuSchemaService.deleteMenuCategoryScreen(item));
					cat.getProjectMenuTopicCategoryTitles()
							.forEach(item -> projectMenuSchemaService.deleteMenuCategoryTitle(item));
					// After their rows are deleted, the category's in-memory title and screen
					// collections are emptied before the category itself is deleted.
					cat.removeAllTopicCategoryTitles();
					cat.removeAllTopicCategoryScreens();
					projectMenuSchemaService.deleteMenuCategory(cat);
				}
				System.out.println("delete");

				// The schema is deleted last, after everything above that refers to it.
				projectMenuSchemaService.delete(projectMenuSchema);
			} catch (IllegalArgumentException exception) {
				return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException e) {
				e.printStackTrace();
				// A constraint rejection from the database, such as a reference this method does
				// not clear, is reported like an in-use schema with 401.
				return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}

		// Reached only when every id in the list was deleted.
		return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Offers the account's topic type screens whose topic type is not yet in the schema, grouped
	 * by topic category, as choices for the add endpoint.
	 */
	@ApiOperation(value = "Get Available Topic Type Screens by  Project Menu Schema Id  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/{id}/available-topic-type-screens", produces = "application/json")
	public ResponseEntity getAvailableTopicTypeScreensByProjectMenuSchemaId(@PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Exclusion is by topic type rather than by screen, matching the add endpoint's rule of
		// one screen per topic type in a schema; a schema without screens gives an empty exclusion
		// list.
		List<UUID> usedTopicTypes = projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
				.map(item -> item.getTopicTypeScreen().getTopicType().getId()).collect(Collectors.toList());
		List<TopicTypeScreen> availableTopicTypeScreens = topicTypeScreenService
				.getByAccountAndTopicTypeNotIn(projectMenuSchema.getAccount().getName(), usedTopicTypes);

		return new ResponseEntity(buildAvailableTopicScreensData(availableTopicTypeScreens), HttpStatus.OK);

	}

	/**
	 * Returns the schema's screens grouped by menu category; each group carries the menu category
	 * id and order, and lists its screens with their own order and visibility.
	 */
	@ApiOperation(value = "Get All Topic Type Screens by  Project Menu Schema Id  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/{id}/topic-type-screens", produces = "application/json")
	public ResponseEntity getAllTopicTypeScreensByProjectMenuSchemaId(@PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The schema's screens are passed as a flat list, and the grouping happens in
		// buildAllTopicScreensData.
		return new ResponseEntity(buildAllTopicScreensData(projectMenuSchema.getProjectMenuTopicCategoryScreens()),
				HttpStatus.OK);

	}

	/**
	 * Returns the schema's menu categories with all their language titles, each with its decoded
	 * topic category name and order.
	 */
	@ApiOperation(value = "Get All Topic categories by  Project Menu Schema Id  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/{id}/topic-categories", produces = "application/json")
	public ResponseEntity getAllTopicCategoriesByProjectMenuSchemaId(@PathVariable String id)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(buildAllTopicCategoriesData(projectMenuSchema.getProjectMenuTopicCategories()),
				HttpStatus.OK);

	}

	/**
	 * Adds one topic type screen to the schema after a sequence of checks, each returning its own
	 * error. On success it responds 201 with the menu category and the single new screen entry.
	 */
	@ApiOperation(value = "Add Topic Type Screen to Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PostMapping(value = "/{id}/topic-type-screen", produces = "application/json")
	public ResponseEntity addTopicTypeScreenToProjectMenuSchemaId(@PathVariable String id,
			@RequestBody ProjectMenuSchemaTopicTypeScreenData projectMenuSchemaTopicTypeScreenData)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuSchema projectMenuSchema;
		TopicTypeScreen topicTypeScreen;
		try {
			projectMenuSchema = projectMenuSchemaService.get(UUID.fromString(id));
			if (projectMenuSchema == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// The body's screen id is parsed inside the same try, so a malformed value also gives
			// INVALID_DATA.
			topicTypeScreen = topicTypeScreenService
					.get(UUID.fromString(projectMenuSchemaTopicTypeScreenData.getTopicTypeScreenId()));
			if (topicTypeScreen == null) {
				return new ResponseEntity(
						new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// For anyone but a super administrator, the schema must belong to the user's account
			// and the screen to the schema's account. Super administrators skip this pair of
			// checks but still pass through checkUserAccountValidity.
			if (!connectedUser.isSuperAdministrator() && (!projectMenuSchema.getAccount().isEqualTo(connectedUser.getAccount())
					|| !topicTypeScreen.getAccount().isEqualTo(projectMenuSchema.getAccount()))) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.INVALID_PROJECT_MENU_SCHEMA_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Runs after the account-match check, so a mismatch is reported as
			// INVALID_PROJECT_MENU_SCHEMA_ACCOUNT before this utility is consulted.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuSchema.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;

			// The same topic type screen cannot be added twice.
			if (projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
					.filter(item -> item.getTopicTypeScreen().isEqualTo(topicTypeScreen)).count() > 0l) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.TOPIC_TYPE_SCREEN_ALREADY_ADDED.name()),
						HttpStatus.BAD_REQUEST);
			}

			// A different screen of the same topic type is also refused, so each topic type
			// appears through one screen per schema.
			if (projectMenuSchema.getProjectMenuTopicCategoryScreens().stream().filter(
					item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicTypeScreen.getTopicType()))
					.count() > 0l) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.TOPIC_TYPE_ALREADY_ADDED.name()), HttpStatus.BAD_REQUEST);
			}

			// A topic type whose category name contains "SUB_CATEGORY_" needs a screen already
			// present whose category name contains the rest of the name once that prefix is
			// removed; e.g. a category "SUB_CATEGORY_ABC" requires an existing screen with "ABC"
			// in its category name.
			if (topicTypeScreen.getTopicType().getTopicTypeCategory().getName().contains("SUB_CATEGORY_")
					&& projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
							.filter(item -> item.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName()
									.contains(topicTypeScreen.getTopicType().getTopicTypeCategory().getName()
											.replace("SUB_CATEGORY_", "")))
							.count() == 0l) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.SUB_CATEGORY_CANNOT_BE_ADDED_WITHOUT_PARENT_CATEGORY.name()),
						HttpStatus.BAD_REQUEST);
			}

			// The topic type's category must be one the schema's account may use, checked through
			// topicCategoriesContains on the stored name.
			String topicCategory = topicTypeScreen.getTopicType().getTopicCategory().getName();
			if (!projectMenuSchema.getAccount().topicCategoriesContains(topicCategory))
				return new ResponseEntity(
						new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.UNAUTHORIZED);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Sprint rule, checked outside the try: when the schema has a sprint setting that uses
		// this topic category and the type is not a sub-category (no "SUB_" in its category name),
		// the screen must show a field of type SPRINT_LIST, compared ignoring case; otherwise the
		// request gets 401 SPRINT_LIST_FIELD_MISSING.
		ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService.getSprintSetting(projectMenuSchema);
		if (sprintSetting != null && !topicTypeScreen.getTopicType().getTopicTypeCategory().getName().contains("SUB_")
				&& sprintSetting.getUsedTopicCategories().stream()
						.filter(cat -> cat.isEqualTo(topicTypeScreen.getTopicType().getTopicCategory())).count() > 0l
				&& topicTypeScreen.getTopicScreen().getVisibleTopicFields().stream().noneMatch(
						field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())))
			return new ResponseEntity(
					new MessageResponseData(TopicTypeControllerResponseMessages.SPRINT_LIST_FIELD_MISSING.name()),
					HttpStatus.UNAUTHORIZED);

		// Persists the category and the screen, and returns what was saved, including the
		// generated ids.
		ProjectMenuSchemaCategoryData projectMenuTopicCategory = saveTopicTypeScreenInProjectMenu(topicTypeScreen,
				projectMenuSchema, connectedUser);

		return new ResponseEntity(projectMenuTopicCategory, HttpStatus.CREATED);

	}

	/**
	 * Moves a screen within its menu category: after="first" puts it at order 1; otherwise after
	 * is the id of the screen it should follow.
	 */
	@ApiOperation(value = "Move Topic Type Screen in Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PatchMapping(value = "/topic-type-screen/move/{menuTopicTypeScreenId}", produces = "application/json")
	public ResponseEntity moveTopicScreenItem(@PathVariable String menuTopicTypeScreenId,
			@RequestBody MoveProjectMenuItem moveProjectMenuItem) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuTopicCategoryScreen menuTopicCategoryScreen;
		ProjectMenuTopicCategoryScreen afterMenuTopicCategoryScreen;
		try {
			menuTopicCategoryScreen = projectMenuSchemaService
					.getMenuTopicTypeScreen(UUID.fromString(menuTopicTypeScreenId));
			if (menuTopicCategoryScreen == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// Access is checked against the account of the screen's topic screen, not the schema's
			// account.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					menuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			// getAfter() is compared ignoring case, so "First" also moves to the top; any other
			// value must parse as a UUID.
			if (moveProjectMenuItem.getAfter().equalsIgnoreCase("first")) {
				reorderMenuTopicCategoryScreenAfterMoveToFirst(menuTopicCategoryScreen);
			} else {

				afterMenuTopicCategoryScreen = projectMenuSchemaService
						.getMenuTopicTypeScreen(UUID.fromString(moveProjectMenuItem.getAfter()));
				if (afterMenuTopicCategoryScreen == null) {
					return new ResponseEntity(
							new MessageResponseData(
									ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_SCREEN_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				// Screens are reordered only inside one menu category; a target in another
				// category is refused.
				if (!afterMenuTopicCategoryScreen.getProjectMenuTopicCategory()
						.isEqualTo(menuTopicCategoryScreen.getProjectMenuTopicCategory())) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.INVALID_TOPIC_SCREEN_POSITION.name()),
							HttpStatus.BAD_REQUEST);
				}

				// A screen that already directly follows the target is refused as an invalid
				// position; e.g. a target at order 3 with the moved screen at 4.
				if (afterMenuTopicCategoryScreen.getOrder() + 1 == menuTopicCategoryScreen.getOrder()) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.INVALID_TOPIC_SCREEN_POSITION.name()),
							HttpStatus.BAD_REQUEST);
				}

				// A target with a higher order than the moved screen means a downward move; every
				// other remaining case goes through the upward helper.
				if (menuTopicCategoryScreen.getOrder() < afterMenuTopicCategoryScreen.getOrder()) {
					reorderMenuTopicCategoryScreensDownMove(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
				} else {
					reorderMenuTopicCategoryScreensUpMove(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
				}

			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(
				ProjectMenuSchemaControllerResponseMessages.TOPIC_TYPE_SCREEN_MOVED.name()), HttpStatus.OK);
	}

	/**
	 * Removes a screen from its menu category and closes the gap in screen orders. When it was the
	 * category's only screen, the category is removed too and the category orders are closed up.
	 */
	@ApiOperation(value = "Delete Topic Type Screen in Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@DeleteMapping(value = "/topic-type-screen/{menuTopicTypeScreenId}", produces = "application/json")
	public ResponseEntity deleteTopicTypeScreenItem(@PathVariable String menuTopicTypeScreenId) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuTopicCategoryScreen menuTopicCategoryScreen;
		try {
			menuTopicCategoryScreen = projectMenuSchemaService
					.getMenuTopicTypeScreen(UUID.fromString(menuTopicTypeScreenId));
			if (menuTopicCategoryScreen == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					menuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;

			// Screens cannot be removed from a schema that projects use; such a request gets 401.
			if (!menuTopicCategoryScreen.getProjectMenuTopicCategory().getProjectMenuSchema().getProjects().isEmpty()) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}

			ProjectMenuTopicCategory menuTopicCategory = menuTopicCategoryScreen.getProjectMenuTopicCategory();
			// Computed before the screen is removed, because the size drops to zero afterwards.
			boolean isLastTopicCategoryScreen = menuTopicCategory.getProjectMenuTopicCategoryScreens().size() == 1;
			if (isLastTopicCategoryScreen) {
				ProjectMenuSprintSetting sprintSetting = projectMenuSchemaService
						.getSprintSetting(menuTopicCategoryScreen.getProjectMenuTopicCategory().getProjectMenuSchema());
				// A category's only screen cannot be removed when the schema's sprint setting uses
				// that topic category and the screen shows a SPRINT_LIST field, because removing
				// it also deletes the category.
				if (sprintSetting != null && sprintSetting.getUsedTopicCategories().stream()
						.filter(cat -> cat
								.isEqualTo(menuTopicCategoryScreen.getTopicTypeScreen().getTopicType().getTopicCategory()))
						.count() > 0l
						&& menuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields().stream()
								.anyMatch(field -> field.getFieldType().getName()
										.equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())))
					return new ResponseEntity(
							new MessageResponseData(TopicTypeControllerResponseMessages.PROJECT_MENU_CATEGORY_USED_IN_SPRINT.name()),
							HttpStatus.UNAUTHORIZED);
			}

			// Later screens are shifted while the deleted screen is still attached; e.g. deleting
			// order 2 of 4 moves 3 and 4 to 2 and 3.
			reorderMenuTopicCategoryScreenAfterDelete(menuTopicCategoryScreen);
			// The screen is detached and the category saved before the screen row is deleted.
			menuTopicCategory.deleteTopicCategoryScreen(menuTopicCategoryScreen);
			projectMenuSchemaService.saveProjectMenuTopicCategory(menuTopicCategory);
			projectMenuSchemaService.deleteMenuCategoryScreen(menuTopicCategoryScreen);
			if (isLastTopicCategoryScreen) {
				// Categories after the removed one move up one order before it is deleted,
				// mirroring the screen gap closing.
				reorderMenuTopicCategoryAfterDelete(menuTopicCategory);
				projectMenuSchemaService.deleteMenuCategory(menuTopicCategory);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(
				ProjectMenuSchemaControllerResponseMessages.TOPIC_TYPE_SCREEN_DELETED.name()), HttpStatus.OK);
	}

	/**
	 * Shows or hides a screen in the menu; isVisible is required.
	 */
	@ApiOperation(value = "Set visibility of Type Screen in Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PatchMapping(value = "/topic-type-screen/{menuTopicTypeScreenId}", produces = "application/json")
	public ResponseEntity updateTopicTypeScreenItemVisibility(@PathVariable String menuTopicTypeScreenId,
			@RequestBody ProjectMenuSchemaPatchScreenData projectMenuSchemaPatchScreenData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuTopicCategoryScreen menuTopicCategoryScreen;
		try {
			menuTopicCategoryScreen = projectMenuSchemaService
					.getMenuTopicTypeScreen(UUID.fromString(menuTopicTypeScreenId));
			if (menuTopicCategoryScreen == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					menuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;

			if (projectMenuSchemaPatchScreenData.getIsVisible() == null) {
				return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Hiding is refused when the category has exactly one visible screen, so this endpoint
			// does not leave a category with none visible.
			if (!projectMenuSchemaPatchScreenData.getIsVisible()
					&& menuTopicCategoryScreen.getProjectMenuTopicCategory()
							.getVisibleProjectMenuTopicCategoryScreens().size() == 1) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.LAST_SCREEN_SHOULD_NOT_BE_HIDED.name()),
						HttpStatus.UNAUTHORIZED);
			}

			// The flag is written on the screen itself and saved; the category is not saved again.
			menuTopicCategoryScreen.setVisible(projectMenuSchemaPatchScreenData.getIsVisible());
			projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(menuTopicCategoryScreen);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(
				ProjectMenuSchemaControllerResponseMessages.TOPIC_TYPE_SCREEN_UPDATED.name()), HttpStatus.OK);
	}

	/**
	 * Moves a menu category within its schema, with the same "first" or after-id convention and
	 * the same one-step rules as screen moves.
	 */
	@ApiOperation(value = "Move Topic Category in Project Menu Schema ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@PatchMapping(value = "/topic-category/move/{menuTopicCategoryId}", produces = "application/json")
	public ResponseEntity moveTopicCategoryItem(@PathVariable String menuTopicCategoryId,
			@RequestBody MoveProjectMenuItem moveProjectMenuItem) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ProjectMenuTopicCategory afterMenuTopicCategory;
		ProjectMenuTopicCategory menuTopicCategory;
		try {
			menuTopicCategory = projectMenuSchemaService.getMenuTopicCategory(UUID.fromString(menuTopicCategoryId));
			if (menuTopicCategory == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					menuTopicCategory.getProjectMenuSchema().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			if (moveProjectMenuItem.getAfter().equalsIgnoreCase("first")) {
				reorderMenuTopicCategoryAfterMoveToFirst(menuTopicCategory);
			} else {
				afterMenuTopicCategory = projectMenuSchemaService
						.getMenuTopicCategory(UUID.fromString(moveProjectMenuItem.getAfter()));
				if (afterMenuTopicCategory == null) {
					return new ResponseEntity(
							new MessageResponseData(
									ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_CATEGORY_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				// A target category from another schema is refused with
				// PROJECT_MENU_SCHEMA_USER_MISMATCH.
				if (!afterMenuTopicCategory.getProjectMenuSchema()
						.isEqualTo(menuTopicCategory.getProjectMenuSchema())) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_USER_MISMATCH.name()),
							HttpStatus.BAD_REQUEST);
				}

				// e.g. a target at order 2 with the moved category at 3 means the category is
				// already in place.
				if (afterMenuTopicCategory.getOrder() + 1 == menuTopicCategory.getOrder()) {
					return new ResponseEntity(new MessageResponseData(
							ProjectMenuSchemaControllerResponseMessages.INVALID_TOPIC_CATEGORY_POSITION.name()),
							HttpStatus.BAD_REQUEST);
				}

				if (menuTopicCategory.getOrder() < afterMenuTopicCategory.getOrder()) {
					reorderMenuTopicCategoriesDownMove(menuTopicCategory, afterMenuTopicCategory);
				} else {
					reorderMenuTopicCategoriesUpMove(menuTopicCategory, afterMenuTopicCategory);
				}

			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.TOPIC_CATEGORY_MOVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Lists the non-sub-category topic types shown in one menu category of the schema, with avatar
	 * URL, topic screen id and visibility. The category path value is matched against
	 * TopicTypeCategories after upper-casing.
	 */
	@ApiOperation(value = "Get All Topic Types used by  Project Menu Schema Id  And a select category for ")
	@GetMapping(value = "/{id}/{topicCategory}/topic-types", produces = "application/json")
	public ResponseEntity getAllTopicTypesByProjectMenuSchemaIdAndTopicCategory(@PathVariable String id,
			@PathVariable String topicCategory) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// The path value is upper-cased once for validation and again below for the lookup.
		if (!EnumUtils.isValidEnum(TopicTypeCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<ProjectMenuSchemaTopicTypeData> returnedList = new ArrayList<ProjectMenuSchemaTopicTypeData>();

		// The avatar base URL comes from the default account's parameters, whatever the schema's
		// account; e.g. host "h" and folder "f" give "h/f/universal-avatars/TOPIC_TYPE/".
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String workingDir = host + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";
		String topicCategoryName = topicCategory.toUpperCase();
		// Under ON_PREMISE the stored category name is the sha1Encode form, so the name is
		// converted before the lookup. If encoding throws, the stack trace is printed and the
		// plain name is used.
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			try {
				topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		}
		// Types whose category name contains "SUB_" are left to the sub-topic-types endpoint; a
		// type without an avatar gets "" as its URL.
		projectMenuSchema.getProjectMenuTopicCategory(topicCategoryName).getProjectMenuTopicCategoryScreens().stream()
				.filter(t -> !t.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
				.forEach(item -> returnedList.add(new ProjectMenuSchemaTopicTypeData(
						item.getTopicTypeScreen().getTopicType().getId().toString(),
						item.getTopicTypeScreen().getTopicType().getName(),
						item.getTopicTypeScreen().getTopicType().getAvatar() != null ? workingDir
								+ item.getTopicTypeScreen().getTopicType().getAvatar().getFileName() : "",
						item.getTopicTypeScreen().getTopicScreen().getId().toString(), item.isVisible())));
		return new ResponseEntity(returnedList, HttpStatus.OK);

	}

	/**
	 * Groups the non-sub-category screens of one menu category by topic screen, each group listing
	 * the topic types that use it.
	 */
	@ApiOperation(value = "Get All Screens used by  Project Menu Schema Id  And a select category")
	@GetMapping(value = "/{id}/{topicCategory}/topic-screens", produces = "application/json")
	public ResponseEntity getAllScreensByProjectMenuSchemaIdAndTopicCategory(@PathVariable String id,
			@PathVariable String topicCategory) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (!EnumUtils.isValidEnum(TopicTypeCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The category is looked up with the upper-cased path value as received.
		List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreensUsed = projectMenuSchema
				.getProjectMenuTopicCategory(topicCategory.toUpperCase()).getProjectMenuTopicCategoryScreens().stream()
				.filter(t -> !t.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
				.collect(Collectors.toList());

		List<ProjectMenuSchemaScreenData> returnedList = buildAllUsedProjectMenuTopicScreensData(projectMenuTopicCategoryScreensUsed);

		return new ResponseEntity(returnedList, HttpStatus.OK);
	}

	/**
	 * Counterpart of the topic-types endpoint that keeps only types whose category name contains
	 * "SUB_"; here encoding errors are not caught and propagate out of the method.
	 */
	@ApiOperation(value = "Get All SubTopic Types used by  Project Menu Schema Id  And a select category")
	@GetMapping(value = "/{id}/{topicCategory}/sub-topic-types", produces = "application/json")
	public ResponseEntity getAllSubTopicTypesByProjectMenuSchemaIdAndTopicCategory(@PathVariable String id,
			@PathVariable String topicCategory)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (!EnumUtils.isValidEnum(TopicTypeCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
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
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		List<ProjectMenuSchemaTopicTypeData> returnedList = new ArrayList<ProjectMenuSchemaTopicTypeData>();

		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String workingDir = host + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";
		String topicCategoryName = topicCategory.toUpperCase();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());

		}
		// Same URL building and mapping as the topic-types endpoint, with the "SUB_" filter
		// inverted.
		projectMenuSchema.getProjectMenuTopicCategory(topicCategoryName).getProjectMenuTopicCategoryScreens().stream()
				.filter(t -> t.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
				.forEach(item -> returnedList.add(new ProjectMenuSchemaTopicTypeData(
						item.getTopicTypeScreen().getTopicType().getId().toString(),
						item.getTopicTypeScreen().getTopicType().getName(),
						item.getTopicTypeScreen().getTopicType().getAvatar() != null ? workingDir
								+ item.getTopicTypeScreen().getTopicType().getAvatar().getFileName() : "",
						item.getTopicTypeScreen().getTopicScreen().getId().toString(), item.isVisible())));
		return new ResponseEntity(returnedList, HttpStatus.OK);

	}

	/**
	 * Creates or updates the title and description of a menu category for one language code;
	 * responds 200 with CATEGORY_TITLE_ALREADY_SAVED in both cases.
	 */
	@ApiOperation(value = "Save title traduction by menu category id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PutMapping(value = "/topic-category/{id}/translate-title", consumes = "application/json")
	public ResponseEntity updateTitleByLanguage(@PathVariable String id,
			@RequestBody ProjectMenuSchemaCategoryTitleData projectMenuSchemaCategoryTitleData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuTopicCategory projectMenuTopicCategory;
		try {
			projectMenuTopicCategory = projectMenuSchemaService.getMenuTopicCategory(UUID.fromString(id));
			if (projectMenuTopicCategory == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuTopicCategory.getProjectMenuSchema().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// A non-empty title and a language code known to languageService are both required.
		if (QacoverageUtils.isNullOrEmpty(projectMenuSchemaCategoryTitleData.getTitle())
				|| languageService.getByCode(projectMenuSchemaCategoryTitleData.getLanguage()) == null)
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);

		// Titles are unique per schema and language: a different category with the same title in
		// that language rejects the request with 401, while re-saving this category's own title
		// passes.
		ProjectMenuTopicCategory existingCategoryName = projectMenuSchemaService.getByProjectMenuSchemaAndTitleAndLanguage(
				projectMenuTopicCategory.getProjectMenuSchema(), projectMenuSchemaCategoryTitleData.getLanguage(),
				projectMenuSchemaCategoryTitleData.getTitle());
		if (existingCategoryName != null && !existingCategoryName.isEqualTo(projectMenuTopicCategory)) {
			return new ResponseEntity(new MessageResponseData(
					ProjectMenuSchemaControllerResponseMessages.CATEGORY_TITLE_ALREADY_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		saveProjectMenuTopicCategoryTitle(projectMenuSchemaCategoryTitleData, projectMenuTopicCategory);

		return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.CATEGORY_TITLE_ALREADY_SAVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns the title in one language, or a 200 message CATEGORY_TITLE_NOT_DEFINED when none is
	 * stored yet.
	 */
	@ApiOperation(value = "Get title traduction by menu category id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/topic-category/{id}/translate-title/{lang}", produces = "application/json")
	public ResponseEntity getTitleByLanguage(@PathVariable String id, @PathVariable String lang) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ProjectMenuTopicCategory projectMenuTopicCategory;
		try {
			projectMenuTopicCategory = projectMenuSchemaService.getMenuTopicCategory(UUID.fromString(id));
			if (projectMenuTopicCategory == null) {
				return new ResponseEntity(new MessageResponseData(
						ProjectMenuSchemaControllerResponseMessages.PROJECT_MENU_SCHEMA_TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					projectMenuTopicCategory.getProjectMenuSchema().getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// An unknown language code gives 404 before any title lookup.
		if (languageService.getByCode(lang) == null)
			return new ResponseEntity(
					new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.LANGUAGE_NOT_SUPPORTED.name()),
					HttpStatus.NOT_FOUND);

		ProjectMenuTopicCategoryTitle title = projectMenuSchemaService
				.getTitleByProjectMenuTopicCategoryIdAndLanguage(projectMenuTopicCategory.getId(),
						languageService.getByCode(lang));

		// Only the title, the language code and the description are returned.
		if (title != null)
			return new ResponseEntity(new ProjectMenuSchemaCategoryTitleData(title.getTitle(),
					title.getLanguage().getCode(), title.getDescription()), HttpStatus.OK);

		return new ResponseEntity(
				new MessageResponseData(ProjectMenuSchemaControllerResponseMessages.CATEGORY_TITLE_NOT_DEFINED.name()),
				HttpStatus.OK);
	}

	/* Methods ********************************************************************* */

	private ProjectMenuSchemaCategoryData saveTopicTypeScreenInProjectMenu(TopicTypeScreen topicTypeScreen,
			ProjectMenuSchema projectMenuSchema, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		// Builds the initial title list and the plain category name for the menu category that
		// holds the new screen; the title is the TopicCategories default title in the connected
		// user's account language, with an empty description.
		List<ProjectMenuTopicCategoryTitle> titles = new ArrayList<ProjectMenuTopicCategoryTitle>();
		String topicCategoryName = "";
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			// Stored names are sha1Encode values here, so each constant is encoded and compared in
			// turn; with no match the title list stays empty and the name stays "".
			for (TopicCategories cat : TopicCategories.values()) {
				if (topicTypeScreen.getTopicType().getTopicCategory().getName()
						.equals(LicenseValuesCryptor.sha1Encode(cat.name(), licenseConfig.getOriginalMachineId()))) {
					titles = List.of(new ProjectMenuTopicCategoryTitle(cat.getDefaultTitle(), "",
							connectedUser.getAccount().getLanguage()));
					topicCategoryName = cat.name();
				}

			}

		} else {
			// TopicCategories.valueOf requires the stored category name to be exactly a constant
			// name and throws IllegalArgumentException otherwise.
			titles = List.of(new ProjectMenuTopicCategoryTitle(
					TopicCategories.valueOf(topicTypeScreen.getTopicType().getTopicCategory().getName())
							.getDefaultTitle(),
					"", connectedUser.getAccount().getLanguage()));
			topicCategoryName = topicTypeScreen.getTopicType().getTopicCategory().getName();
		}

		// The new menu category is placed after the current last one, e.g. last order 3 gives 4.
		// The schema is then saved, so the category is persisted before the screen is attached.
		projectMenuSchema.addProjectMenuTopicCategory(
				new ProjectMenuTopicCategory(projectMenuSchemaService.getLastTopicCategoryOrder(projectMenuSchema) + 1,
						projectMenuSchema, topicTypeScreen.getTopicType().getTopicCategory(), titles));
		projectMenuSchemaService.save(projectMenuSchema);

		// The menu category is read back from the saved schema by its stored topic category name,
		// and the screen is attached to that instance.
		ProjectMenuTopicCategory projectMenuTopicCategory = projectMenuSchema
				.getProjectMenuTopicCategory(topicTypeScreen.getTopicType().getTopicCategory().getName());
		// The screen goes to the end of its category (last screen order plus one) and starts
		// visible.
		projectMenuTopicCategory
				.addProjectMenuTopicCategoryScreens(new ProjectMenuTopicCategoryScreen(projectMenuTopicCategory,
						topicTypeScreen,
						projectMenuSchemaService.getLastTopicTypeScreenOrder(projectMenuTopicCategory) + 1, true));
		// The instance returned by the save is kept, so the ids read below are those of the saved
		// rows.
		projectMenuTopicCategory = projectMenuSchemaService.saveProjectMenuTopicCategory(projectMenuTopicCategory);

		// The new entry is found by the topic type screen's name.
		ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen = projectMenuTopicCategory
				.getProjectMenuTopicCategoryScreen(topicTypeScreen.getName());
		List<ProjectMenuSchemaTopicTypeScreenData> screens = new ArrayList<ProjectMenuSchemaTopicTypeScreenData>();
		screens.add(new ProjectMenuSchemaTopicTypeScreenData(projectMenuTopicCategoryScreen.getId().toString(),
				topicTypeScreen.getId().toString(), topicTypeScreen.getName(), projectMenuTopicCategoryScreen.getOrder(),
				projectMenuTopicCategoryScreen.isVisible()));
		// The returned category name is the plain constant name found above, not the stored form.
		return new ProjectMenuSchemaCategoryData(projectMenuTopicCategory.getId().toString(),
				projectMenuTopicCategory.getTopicCategory().getId().toString(), topicCategoryName,
				projectMenuTopicCategory.getOrder(), screens);
	}

	/**
	 * Moves a screen to order 1: each screen the service lists as before it moves down one place,
	 * then the screen takes order 1; e.g. moving order 4 turns 1, 2, 3 into 2, 3, 4.
	 */
	private void reorderMenuTopicCategoryScreenAfterMoveToFirst(
			ProjectMenuTopicCategoryScreen menuTopicCategoryScreen) {
		List<ProjectMenuTopicCategoryScreen> screens = projectMenuSchemaService
				.getMenuTopicCategoryScreenBeforeSelected(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategoryScreen screen : screens) {
			int oldOrder = screen.getOrder();
			screen.setOrder(oldOrder + 1);
			projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(screen);
		}

		menuTopicCategoryScreen.setOrder(1);
		projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(menuTopicCategoryScreen);
	}

	/**
	 * Closes the gap left by a removed category: each category the service lists as after it drops
	 * one order; e.g. removing order 2 of 4 turns 3 and 4 into 2 and 3.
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
	 * Same gap closing for the screens after a removed screen within its category.
	 */
	private void reorderMenuTopicCategoryScreenAfterDelete(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen) {
		List<ProjectMenuTopicCategoryScreen> nextScreens = projectMenuSchemaService
				.getMenuTopicCategoryScreensAfterSelected(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategoryScreen screen : nextScreens) {
			int oldOrder = screen.getOrder();
			screen.setOrder(oldOrder - 1);
			projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(screen);
		}
	}

	/**
	 * Downward move: the screen takes the target's order and each screen listed between them drops
	 * one; e.g. moving order 2 after order 5 gives it 5, while 3, 4, 5 become 2, 3, 4. The list is
	 * fetched before the moved screen's order changes, so it reflects the current positions.
	 */
	private void reorderMenuTopicCategoryScreensDownMove(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen,
			ProjectMenuTopicCategoryScreen afterMenuTopicCategoryScreen) {
		List<ProjectMenuTopicCategoryScreen> nextScreens = projectMenuSchemaService
				.getMenuTopicCategoryScreensBetweenSelected(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
		menuTopicCategoryScreen.setOrder(afterMenuTopicCategoryScreen.getOrder());
		projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategoryScreen screen1 : nextScreens) {
			int oldOrder = screen1.getOrder();
			screen1.setOrder(oldOrder - 1);
			projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(screen1);
		}
	}

	/**
	 * Upward move: the screen takes the order just after the target's and each screen listed
	 * between them rises one; e.g. moving order 5 after order 2 gives it 3, while 3 and 4 become 4
	 * and 5.
	 */
	private void reorderMenuTopicCategoryScreensUpMove(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen,
			ProjectMenuTopicCategoryScreen afterMenuTopicCategoryScreen) {
		List<ProjectMenuTopicCategoryScreen> nextScreens = projectMenuSchemaService
				.getMenuTopicCategoryScreensBetweenSelected(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
		menuTopicCategoryScreen.setOrder(afterMenuTopicCategoryScreen.getOrder() + 1);
		projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategoryScreen screen1 : nextScreens) {
			int oldOrder = screen1.getOrder();
			screen1.setOrder(oldOrder + 1);
			projectMenuSchemaService.saveProjectMenuTopicCategoryScreen(screen1);
		}
	}

	/**
	 * Category counterpart of the move-to-first helper, with the same shifting of the earlier
	 * categories.
	 */
	private void reorderMenuTopicCategoryAfterMoveToFirst(ProjectMenuTopicCategory menuTopicCategory) {
		List<ProjectMenuTopicCategory> categories = projectMenuSchemaService
				.getMenuTopicCategoryBeforeSelected(menuTopicCategory);
		for (ProjectMenuTopicCategory category : categories) {
			int oldOrder = category.getOrder();
			category.setOrder(oldOrder + 1);
			projectMenuSchemaService.saveProjectMenuTopicCategory(category);
		}

		menuTopicCategory.setOrder(1);
		projectMenuSchemaService.saveProjectMenuTopicCategory(menuTopicCategory);
	}

	/**
	 * Both parameters are menu categories; the arithmetic matches the downward screen move.
	 */
	private void reorderMenuTopicCategoriesDownMove(ProjectMenuTopicCategory menuTopicCategoryScreen,
			ProjectMenuTopicCategory afterMenuTopicCategoryScreen) {
		List<ProjectMenuTopicCategory> categories = projectMenuSchemaService
				.getMenuTopicCategoriesBetweenSelected(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
		menuTopicCategoryScreen.setOrder(afterMenuTopicCategoryScreen.getOrder());
		projectMenuSchemaService.saveProjectMenuTopicCategory(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategory category1 : categories) {
			int oldOrder = category1.getOrder();
			category1.setOrder(oldOrder - 1);
			projectMenuSchemaService.saveProjectMenuTopicCategory(category1);
		}
	}

	/**
	 * Upward category move, matching the upward screen move.
	 */
	private void reorderMenuTopicCategoriesUpMove(ProjectMenuTopicCategory menuTopicCategoryScreen,
			ProjectMenuTopicCategory afterMenuTopicCategoryScreen) {
		List<ProjectMenuTopicCategory> categories = projectMenuSchemaService
				.getMenuTopicCategoriesBetweenSelected(menuTopicCategoryScreen, afterMenuTopicCategoryScreen);
		menuTopicCategoryScreen.setOrder(afterMenuTopicCategoryScreen.getOrder() + 1);
		projectMenuSchemaService.saveProjectMenuTopicCategory(menuTopicCategoryScreen);
		for (ProjectMenuTopicCategory category1 : categories) {
			int oldOrder = category1.getOrder();
			category1.setOrder(oldOrder + 1);
			projectMenuSchemaService.saveProjectMenuTopicCategory(category1);
		}
	}

	/**
	 * Maps each menu category with all its titles, its plain category name and its order; under
	 * ON_PREMISE a name that matches no constant is returned as "".
	 */
	private List<ProjectMenuSchemaCategoryData> buildAllTopicCategoriesData(List<ProjectMenuTopicCategory> list)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		List<ProjectMenuSchemaCategoryData> returnedList = new ArrayList<ProjectMenuSchemaCategoryData>();

		for (ProjectMenuTopicCategory topicTypeCategory : list) {
			List<ProjectMenuSchemaCategoryTitleData> titles = new ArrayList<ProjectMenuSchemaCategoryTitleData>();
			topicTypeCategory.getProjectMenuTopicCategoryTitles().stream()
					.forEach(title -> titles.add(new ProjectMenuSchemaCategoryTitleData(title.getTitle(),
							title.getLanguage().getCode(), title.getDescription())));
			String topicCategoryName = "";
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for (TopicCategories cat : TopicCategories.values()) {
					if (topicTypeCategory.getTopicCategory().getName().equals(
							LicenseValuesCryptor.sha1Encode(cat.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName = cat.name();
					}

				}
			} else
				topicCategoryName = topicTypeCategory.getTopicCategory().getName();
			// Titles are listed in the order the category holds them.
			returnedList.add(new ProjectMenuSchemaCategoryData(topicTypeCategory.getId().toString(), titles,
					topicTypeCategory.getTopicCategory().getId().toString(), topicCategoryName,
					topicTypeCategory.getOrder()));
		}
		return returnedList;
	}

	/**
	 * Groups screens into one entry per topic category id, in first-seen order. The first screen
	 * of a category creates the entry with its menu category id, name and order, and later screens
	 * are appended; e.g. screens in categories A, B, A give two groups, with A holding two
	 * screens.
	 */
	private List<ProjectMenuSchemaCategoryData> buildAllTopicScreensData(List<ProjectMenuTopicCategoryScreen> list)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		List<ProjectMenuSchemaCategoryData> returnedList = new ArrayList<ProjectMenuSchemaCategoryData>();

		for (ProjectMenuTopicCategoryScreen topicTypeScreen : list) {
			int itemIndex = checkCategoryExitenceInReturnedList(returnedList,
					topicTypeScreen.getProjectMenuTopicCategory().getTopicCategory().getId());
			if (itemIndex != -1) {
				returnedList.get(itemIndex).getTopicTypeScreens()
						.add(new ProjectMenuSchemaTopicTypeScreenData(topicTypeScreen.getId().toString(),
								topicTypeScreen.getTopicTypeScreen().getId().toString(),
								topicTypeScreen.getTopicTypeScreen().getName(), topicTypeScreen.getOrder(),
								topicTypeScreen.isVisible()));
			} else {
				List<ProjectMenuSchemaTopicTypeScreenData> screensList = new ArrayList<ProjectMenuSchemaTopicTypeScreenData>();
				screensList.add(new ProjectMenuSchemaTopicTypeScreenData(topicTypeScreen.getId().toString(),
						topicTypeScreen.getTopicTypeScreen().getId().toString(),
						topicTypeScreen.getTopicTypeScreen().getName(), topicTypeScreen.getOrder(),
						topicTypeScreen.isVisible()));
				// The name is resolved only when the group is created; under ON_PREMISE a name
				// that matches no constant becomes "".
				String topicCategoryName = "";
				if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
					for (TopicCategories cat : TopicCategories.values()) {
						if (topicTypeScreen.getProjectMenuTopicCategory().getTopicCategory().getName().equals(
								LicenseValuesCryptor.sha1Encode(cat.name(), licenseConfig.getOriginalMachineId()))) {
							topicCategoryName = cat.name();
						}

					}
				} else
					topicCategoryName = topicTypeScreen.getProjectMenuTopicCategory().getTopicCategory().getName();

				returnedList
						.add(new ProjectMenuSchemaCategoryData(
								topicTypeScreen.getProjectMenuTopicCategory().getId().toString(), topicTypeScreen
										.getProjectMenuTopicCategory().getTopicCategory().getId().toString(),
								topicCategoryName, topicTypeScreen.getProjectMenuTopicCategory().getOrder(),
								screensList));

			}
		}

		return returnedList;
	}

	/**
	 * Groups used menu screens by topic screen id, collecting the topic types of each group.
	 * The group's id and name are taken from the topic screen.
	 */
	private List<ProjectMenuSchemaScreenData> buildAllUsedProjectMenuTopicScreensData(
			List<ProjectMenuTopicCategoryScreen> topicTypeScreensUsed) {

		// Each group's visibility comes from the screen that created it; later screens add only
		// their topic type.
		List<ProjectMenuSchemaScreenData> returnedList = new ArrayList<ProjectMenuSchemaScreenData>();

		for (ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen : topicTypeScreensUsed) {
			int itemIndex = checkScreenExitenceInReturnedList(returnedList,
					projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getId());
			if (itemIndex != -1) {
				returnedList.get(itemIndex).getTopicTypes()
						.add(buildTopicTypeData(projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicType()));
			} else {
				List<TopicTypeData> topictypesList = new ArrayList<TopicTypeData>();
				topictypesList
						.add(buildTopicTypeData(projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicType()));
				returnedList.add(new ProjectMenuSchemaScreenData(
						projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getId().toString(),
						projectMenuTopicCategoryScreen.getTopicTypeScreen().getTopicScreen().getName(), topictypesList,
						projectMenuTopicCategoryScreen.isVisible()));

			}
		}

		return returnedList;
	}

	/**
	 * Reads both system parameters on every call, so each topic type mapped costs two parameter
	 * lookups. Without an avatar, the key is null and the URL is "".
	 */
	private TopicTypeData buildTopicTypeData(TopicType topicType) {

		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String workingDir = host + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";
		return new TopicTypeData(topicType.getId().toString(), topicType.getName(),
				topicType.getAvatar() != null ? topicType.getAvatar().getKey() : null,
				topicType.getAvatar() != null ? workingDir+ topicType.getAvatar().getFileName() : "");
	}

	/**
	 * Linear search that gives the index of the group for this topic screen id, or -1.
	 */
	private int checkScreenExitenceInReturnedList(List<ProjectMenuSchemaScreenData> returnedList, UUID id) {
		int i = 0;
		for (ProjectMenuSchemaScreenData projectMenuSchemaScreenData : returnedList) {
			// getTopicScreenId is compared with the id of the topic screen passed in by the
			// caller.
			if (projectMenuSchemaScreenData.getTopicScreenId().equals(id.toString()))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Groups the candidate screens by topic category id; these entries carry only the topic
	 * category id and name, since no menu category exists for them yet.
	 */
	private List<ProjectMenuSchemaCategoryData> buildAvailableTopicScreensData(
			List<TopicTypeScreen> availableTopicTypeScreens)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<ProjectMenuSchemaCategoryData> returnedList = new ArrayList<ProjectMenuSchemaCategoryData>();

		for (TopicTypeScreen availableTopicTypeScreen : availableTopicTypeScreens) {
			int itemIndex = checkCategoryExitenceInReturnedList(returnedList,
					availableTopicTypeScreen.getTopicType().getTopicCategory().getId());
			if (itemIndex != -1) {
				returnedList.get(itemIndex).getTopicTypeScreens()
						.add(new ProjectMenuSchemaTopicTypeScreenData(availableTopicTypeScreen.getId().toString(),
								availableTopicTypeScreen.getName()));
			} else {
				List<ProjectMenuSchemaTopicTypeScreenData> screensList = new ArrayList<ProjectMenuSchemaTopicTypeScreenData>();
				screensList.add(new ProjectMenuSchemaTopicTypeScreenData(availableTopicTypeScreen.getId().toString(),
						availableTopicTypeScreen.getName()));
				// Starts from the stored name, so under ON_PREMISE a name that matches no constant
				// is returned in its stored form, whereas the other builders return "".
				String topicCategoryName = availableTopicTypeScreen.getTopicType().getTopicCategory().getName();
				if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
					for (TopicCategories cat : TopicCategories.values()) {
						if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(cat.name(),
								licenseConfig.getOriginalMachineId()))) {
							topicCategoryName = cat.name();
						}

					}
				}
				returnedList.add(new ProjectMenuSchemaCategoryData(
						availableTopicTypeScreen.getTopicType().getTopicCategory().getId().toString(),
						topicCategoryName, screensList));

			}
		}

		return returnedList;
	}

	/**
	 * Linear search comparing each group's topic category id with the UUID's string form; returns
	 * the index or -1, e.g. 1 when the second group matches.
	 */
	private int checkCategoryExitenceInReturnedList(List<ProjectMenuSchemaCategoryData> returnedList, UUID id) {
		int i = 0;
		for (ProjectMenuSchemaCategoryData projectMenuSchemaCategoryData : returnedList) {
			if (projectMenuSchemaCategoryData.getTopicCategoryId().equals(id.toString()))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Applies only the fields present in the request and saves the schema once at the end.
	 */
	private void patchProjectMenuSchema(ProjectMenuSchema projectMenuSchema,
			ProjectMenuSchemaData projectMenuSchemaData) {

		if (!QacoverageUtils.isNullOrEmpty(projectMenuSchemaData.getName())) {
			projectMenuSchema.setName(projectMenuSchemaData.getName());
		}

		if (!QacoverageUtils.isNullOrEmpty(projectMenuSchemaData.getDescription())) {
			projectMenuSchema.setDescription(projectMenuSchemaData.getDescription());
		}

		// Making this schema the default first clears the flag on the account's current default;
		// e.g. with A as default, setting B leaves only B flagged. Sending false clears only this
		// schema's flag.
		if (projectMenuSchemaData.getIsDefault() != null) {
			ProjectMenuSchema currentDefault = projectMenuSchemaService
					.getDefaultMenuByAccountName(projectMenuSchema.getAccount().getName());
			// The reset is skipped when this schema already is the default, so it is not switched
			// off and back on.
			if (projectMenuSchemaData.getIsDefault() && !projectMenuSchema.isDefault() && currentDefault != null) {
				currentDefault.setDefault(false);
				projectMenuSchemaService.save(currentDefault);
			}
			projectMenuSchema.setDefault(projectMenuSchemaData.getIsDefault());
		}

		projectMenuSchemaService.save(projectMenuSchema);
	}

	/**
	 * The description is stored as sent, possibly null.
	 */
	private void saveNewProjectMenuSchema(ProjectMenuSchemaData projectMenuSchemaData, Account account) {
		projectMenuSchemaService.save(new ProjectMenuSchema(projectMenuSchemaData.getName(),
				projectMenuSchemaData.getDescription(), projectMenuSchemaData.getIsDefault(), account));
	}

	/**
	 * Maps a schema to its DTO, formatting createdAt in the connected user's account timezone.
	 */
	private ProjectMenuSchemaData buildProjectMenuSchemaData(ProjectMenuSchema projectMenuSchema, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// A new formatter is created on each call; SimpleDateFormat is not thread-safe, so it is
		// not kept as a field of this shared controller.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		// Only visible screens contribute their names.
		List<String> relatedTopicTypeScreenNames = projectMenuSchema.getProjectMenuTopicCategoryScreens().stream()
				.filter(item -> item.isVisible()).map(item -> item.getTopicTypeScreen().getName())
				.collect(Collectors.toList());

		List<String> topicCategories = projectMenuSchema.getProjectMenuTopicCategories().stream()
				.map(item -> item.getTopicCategory().getName()).collect(Collectors.toList());

		List<String> relatedTopicCategories = new ArrayList<String>();
		// Under ON_PREMISE the outer loop runs over the enum constants, so decoded names follow
		// the TopicCategories declaration order and stored names that match no constant are
		// dropped; otherwise the stored names are used in the schema's order.
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {

			for (TopicCategories category : TopicCategories.values()) {
				for (String projectMenuTopicCategory : topicCategories)
					if (projectMenuTopicCategory.equals(
							LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						relatedTopicCategories.add(category.name());
					}
			}
		} else {
			relatedTopicCategories = topicCategories;
		}

		// The project count reports how many projects reference the schema.
		return new ProjectMenuSchemaData(projectMenuSchema.getId().toString(), projectMenuSchema.getName(),
				projectMenuSchema.getAccount().getName(), projectMenuSchema.isDefault(),
				projectMenuSchema.getDescription(), projectMenuSchema.getProjects().size(), relatedTopicTypeScreenNames,
				relatedTopicCategories, dateFormatter.format(projectMenuSchema.getCreatedAt()));

	}

	/**
	 * Upsert keyed by menu category id and language: an existing title gets the new title and
	 * description; otherwise a new title is created for the category.
	 */
	private void saveProjectMenuTopicCategoryTitle(
			ProjectMenuSchemaCategoryTitleData projectMenuSchemaCategoryTitleData,
			ProjectMenuTopicCategory projectMenuTopicCategory) {

		ProjectMenuTopicCategoryTitle title = projectMenuSchemaService.getTitleByProjectMenuTopicCategoryIdAndLanguage(
				projectMenuTopicCategory.getId(), languageService.getByCode(projectMenuSchemaCategoryTitleData.getLanguage()));

		// The description is replaced by whatever the request carries, including null.
		if (title != null) {
			title.setTitle(projectMenuSchemaCategoryTitleData.getTitle());
			title.setDescription(projectMenuSchemaCategoryTitleData.getDescription());
		} else {
			title = new ProjectMenuTopicCategoryTitle(projectMenuSchemaCategoryTitleData.getTitle(),
					projectMenuSchemaCategoryTitleData.getDescription(),
					languageService.getByCode(projectMenuSchemaCategoryTitleData.getLanguage()), projectMenuTopicCategory);
		}

		projectMenuSchemaService.saveProjectMenuTopicCategoryTitle(title);
	}

}
