/*
 * Serves the /topic-link-type REST endpoints that list, read, create, edit, translate, delete and
 * reorder the topic link types of an account. Each handler first resolves the connected user. Once
 * it knows the owning account, it passes both to QacoverageUtils.checkUserAccountValidity and
 * returns that response whenever it is non-null. The license type from licenseConfig steers
 * several branches: SAAS branches use plain enum names for topic categories, while the other
 * branches use the form produced by LicenseValuesCryptor.sha1Encode with the original machine id.
 * Reads go through buildTopicLinkTypeData, and the reorder helpers keep each type's order field in
 * step after deletes and moves.
 */
package com.ralvetro.qacoverage.rest.topic.link.type;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkTypeTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.MoveTopicLinkTypeData;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeDataList;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeTitleData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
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
 * The injected fields are shared by every request this bean serves, so handlers keep per-request
 * state only in local variables.
 */
@RestController
@RequestMapping(value = "/topic-link-type")
@CrossOrigin("*")
@Api(value = "/topic-link-type")
public class TopicLinkTypeController {
	@Autowired
	private TopicLinkTypeService topicLinkTypeService;

	@Autowired
	private UserService userService;

	@Autowired
	private AccountService accountService;

	@Autowired
	private LanguageService languageService;

	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private AvatarService avatarService;

	@Autowired
	private MediaService mediaService;

	/**
	 * Name of the account whose system parameters hold the ftp host and folder; only getAvatarPath
	 * reads it.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	@Autowired
	private TopicCategoryService topicCategoryService;

	@Autowired
	private ProjectService projectService;

	/**
	 * Supplies the license type string compared with AccountLicenseTypes names, and the machine id
	 * fed to sha1Encode.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Pages are 1-based for the client and converted to a 0-based index for the service, so
	 * page=1&limit=20 asks the service for index 0 of size 20. A null or empty search lists
	 * everything, otherwise the keyword variants are used. The total comes from a separate count
	 * call with the same filter, so the client can derive the page count from it and limit.
	 */
	@ApiOperation(value = "Get All Topic link types by account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/account/{accountName}", produces = "application/json")
	public ResponseEntity getAllTopicLinkTypesByAccountPerPage(@PathVariable String accountName,
			@RequestParam(required = true) int page, @RequestParam(required = true) int limit,
			@RequestParam(required = false) String search) {
		// The username held by the security context is resolved to the User entity that the
		// account check needs.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// A non-null result means the user may not work with this account and is returned
		// unchanged; null lets the request go on.
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null) {
			return userAccountValidity;
		}
		int selectedPage = page - 1;
		List<TopicLinkType> topicLinkTypes;
		int total = 0;
		// Under SAAS the plain service methods are used; any other license uses the ExceptAzure
		// variants, for both the page and its count, so both come from the same family of queries.
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
			if (!QacoverageUtils.isNullOrEmpty(search)) {
				topicLinkTypes = topicLinkTypeService.getAllPerPageAndKeyword(selectedPage, limit, search,
						connectedUser, accountName);
				total = topicLinkTypeService.countAllByKeyword(search, connectedUser, accountName);
			} else {
				topicLinkTypes = topicLinkTypeService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
				total = topicLinkTypeService.countAll(connectedUser, accountName);
			}
		} else {
			if (!QacoverageUtils.isNullOrEmpty(search)) {
				topicLinkTypes = topicLinkTypeService.getAllPerPageAndKeywordExceptAzure(selectedPage, limit, search,
						connectedUser, accountName);
				total = topicLinkTypeService.countAllByKeywordExceptAzure(search, connectedUser, accountName);
			} else {
				topicLinkTypes = topicLinkTypeService.getAllPerPageExceptAzure(selectedPage, limit, connectedUser,
						accountName);
				total = topicLinkTypeService.countAllExceptAzure(connectedUser, accountName);
			}
		}

		List<TopicLinkTypeData> topicLinkTypeData = new ArrayList<>();
		for (TopicLinkType topicLinkType : topicLinkTypes) {
			topicLinkTypeData.add(buildTopicLinkTypeData(topicLinkType));
		}
		// The response pairs the overall match count with the entries of the current page only.
		return new ResponseEntity(new TopicLinkTypeDataList(total, topicLinkTypeData), HttpStatus.OK);
	}

	/**
	 * Same account check as the paged listing, but it returns a bare list with no total, paging or
	 * keyword filter; the license switches between getAll and getAllExceptAzure in the same way.
	 */
	@ApiOperation(value = "Get All Topic link types by account ")
	@GetMapping(value = "/account/{accountName}/all", produces = "application/json")
	public ResponseEntity getAllTopicLinkTypesByAccount(@PathVariable String accountName) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null) {
			return userAccountValidity;
		}
		List<TopicLinkType> topicLinkTypes = new ArrayList<>();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
			topicLinkTypes = topicLinkTypeService.getAll(accountName);
		} else {
			topicLinkTypes = topicLinkTypeService.getAllExceptAzure(accountName);
		}
		List<TopicLinkTypeData> topicLinkTypeData = new ArrayList<>();
		for (TopicLinkType topicLinkType : topicLinkTypes) {
			topicLinkTypeData.add(buildTopicLinkTypeData(topicLinkType));
		}
		return new ResponseEntity(topicLinkTypeData, HttpStatus.OK);
	}

	@ApiOperation(value = "Get All Topic link types by project and topic category")
	@GetMapping(value = "{topicCategory}/project/{projectId}", produces = "application/json")
	public ResponseEntity getAllTopicLinkTypesByProjectAndCategory(@PathVariable String topicCategory,
			@PathVariable String projectId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// Accepts any TopicCategories constant name in any letter case, plus the two literals
		// "JIRA" and "AZURE"; anything else is rejected before the project is loaded.
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())
				&& !topicCategory.equalsIgnoreCase("JIRA") && !topicCategory.equalsIgnoreCase("AZURE")) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		Project project;
		try {
			// A projectId that is not a UUID makes UUID.fromString throw IllegalArgumentException,
			// which the catch below turns into INVALID_DATA.
			project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					project.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// A real category must also appear among the categories this user may see in the
			// project. That list holds upper-case enum names and contains is case-sensitive, so
			// the category has to be sent in upper case to pass this check.
			if (!topicCategory.equalsIgnoreCase("JIRA") && !topicCategory.equalsIgnoreCase("AZURE")
					&& !getProjectTopicCategories(project, connectedUser).contains(topicCategory))
				return new ResponseEntity(new MessageResponseData(
						TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
						HttpStatus.BAD_REQUEST);
			// The "JIRA" and "AZURE" literals only need the project to carry the matching
			// connection flag.
			if (topicCategory.equalsIgnoreCase("JIRA") && !project.isHasJiraProjectConnection()) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicLinkTypeControllerResponseMessages.PROJECT_NOT_CONNECTED_TO_JIRA.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (topicCategory.equalsIgnoreCase("AZURE") && !project.isHasAzureProjectConnection()) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.PROJECT_NOT_CONNECTED_TO_AZURE.name()),
						HttpStatus.BAD_REQUEST);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<TopicLinkTypeData> topicLinkTypeData = new ArrayList<>();
		List<TopicLinkType> topicLinkTypes = new ArrayList<>();
		// "JIRA" and "AZURE" fetch their link types by the project's account name; any other
		// category is matched by name inside the type's categories.
		if (topicCategory.equalsIgnoreCase("JIRA"))
			topicLinkTypes = topicLinkTypeService.getAllJiraLinkTypes(project.getAccount().getName());
		else if (topicCategory.equalsIgnoreCase("AZURE"))
			topicLinkTypes = topicLinkTypeService.getAllAzureLinkTypes(project.getAccount().getName());
		else {
			// The name is brought into its stored form: under SAAS "sprint" becomes "SPRINT", and
			// under other licenses the upper-cased name is encoded with the machine id.
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
			topicLinkTypes = topicLinkTypeService.getAllByTopicCategoryContains(project.getAccount().getName(),
					categoryName);
		}
		for (TopicLinkType topicLinkType : topicLinkTypes) {
			topicLinkTypeData.add(buildTopicLinkTypeData(topicLinkType));
		}
		return new ResponseEntity(topicLinkTypeData, HttpStatus.OK);
	}

	/**
	 * Looks up one type by UUID: a malformed id gives 400 INVALID_DATA, an unknown one gives 404,
	 * and a type of another account gives the validity response.
	 */
	@ApiOperation(value = "Get Topic link type by id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/{id}", produces = "application/json")
	public ResponseEntity getTopicLinkTypeById(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicLinkType topicLinkType;
		try {
			topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicLinkType.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(buildTopicLinkTypeData(topicLinkType), HttpStatus.OK);
	}

	/**
	 * Checks the whole payload before touching the account. It needs non-empty titles, a linkType
	 * that is a TopicLinkTypes name in any case, categories only for QACOVERAGE_LINK, an account
	 * name, a colour, isActive, and at least one of avatarKey or mediaId. It then rejects TEST_RUN
	 * and SPRINT categories, bad titles, a foreign account and an unknown avatar or media before
	 * saving with status 201.
	 */
	@ApiOperation(value = "Add Topic link type")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value = "", consumes = "application/json")
	public ResponseEntity addTopicLinkType(@RequestBody TopicLinkTypeData topicLinkTypeData)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (topicLinkTypeData.getTitles() == null || topicLinkTypeData.getTitles().isEmpty()
				|| topicLinkTypeData.getLinkType() == null
				|| !EnumUtils.isValidEnum(TopicLinkTypes.class, topicLinkTypeData.getLinkType().toUpperCase())
				|| (topicLinkTypeData.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())
						&& (topicLinkTypeData.getTopicCategories() == null
								|| topicLinkTypeData.getTopicCategories().isEmpty()))
				|| QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAccountName())
				|| (QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAvatarKey())
						&& QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getMediaId()))
				|| QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getColor())
				|| topicLinkTypeData.getIsActive() == null) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// TEST_RUN and SPRINT may not be linked. Under ON_PREMISE the incoming names are compared
		// with their encoded form, otherwise with the plain enum names.
		String trCat = TopicCategories.TEST_RUN.name();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
		String spCat = TopicCategories.SPRINT.name();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			spCat = LicenseValuesCryptor.sha1Encode(spCat, licenseConfig.getOriginalMachineId());
		if (topicLinkTypeData.getTopicCategories() != null && (topicLinkTypeData.getTopicCategories().contains(trCat)
				|| topicLinkTypeData.getTopicCategories().contains(spCat))) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.UNSUPPORTED_TOPIC_CATEGORY.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Every title needs non-empty title text and a language code known to languageService, and
		// a single bad entry rejects the whole request; the reverse title is not required here.
		if (topicLinkTypeData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle())
				|| languageService.getByCode(p.getLanguage()) == null).count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The account is looked up by name only after the payload checks, and the validity check
		// runs before the avatar and media lookups.
		Account account = accountService.getByName(topicLinkTypeData.getAccountName());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		if (userAccountValidity != null) {
			return userAccountValidity;
		}
		// An avatar key is accepted only if it names an avatar of type
		// TRACEABILITY_TOPIC_LINK_TYPE.
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAvatarKey()) && avatarService
				.getByKeyAndType(topicLinkTypeData.getAvatarKey(), AvatarTypes.TRACEABILITY_TOPIC_LINK_TYPE) == null) {
			return new ResponseEntity(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getMediaId())
				&& mediaService.getById(UUID.fromString(topicLinkTypeData.getMediaId())) == null) {
			return new ResponseEntity(new MessageResponseData(
					TopicLinkTypeControllerResponseMessages.INVALID_TOPIC_LINK_TYPE_ICON.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The account resolved above is passed in, so the new type is attached to it and ordered
		// after that account's last type.
		saveTopicLinkType(topicLinkTypeData, account);

		return new ResponseEntity(
				new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_ADDED.name()),
				HttpStatus.CREATED);
	}

	/**
	 * Partial update: patchTopicLinkType applies only the fields present in the body, and titles
	 * and categories are checked only when sent. Default types are refused with 401 before any
	 * field is examined.
	 */
	@ApiOperation(value = "Edit Topic link type")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "", consumes = "application/json")
	public ResponseEntity editTopicLinkType(@RequestBody TopicLinkTypeData topicLinkTypeData)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicLinkType topicLinkType;
		try {
			// The id comes from the body; a malformed value lands in the catch below as
			// INVALID_DATA.
			topicLinkType = topicLinkTypeService.get(UUID.fromString(topicLinkTypeData.getId()));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicLinkType.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			if (topicLinkType.isDefault()) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.CANNOT_EDIT_DEFAULT_TOPIC_LINK_TYPE.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAvatarKey()) && avatarService
				.getByKeyAndType(topicLinkTypeData.getAvatarKey(), AvatarTypes.TRACEABILITY_TOPIC_LINK_TYPE) == null) {
			return new ResponseEntity(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getMediaId())
				&& mediaService.getById(UUID.fromString(topicLinkTypeData.getMediaId())) == null) {
			return new ResponseEntity(new MessageResponseData(
					TopicLinkTypeControllerResponseMessages.INVALID_TOPIC_LINK_TYPE_ICON.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Titles are optional on edit, but when sent each one must pass the same check as on
		// create.
		if (topicLinkTypeData.getTitles() != null && !topicLinkTypeData.getTitles().isEmpty()
				&& topicLinkTypeData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle())
						|| languageService.getByCode(p.getLanguage()) == null).count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		String trCat = TopicCategories.TEST_RUN.name();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
		String spCat = TopicCategories.SPRINT.name();
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
			spCat = LicenseValuesCryptor.sha1Encode(spCat, licenseConfig.getOriginalMachineId());
		if (topicLinkTypeData.getTopicCategories() != null && (topicLinkTypeData.getTopicCategories().contains(trCat)
				|| topicLinkTypeData.getTopicCategories().contains(spCat))) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.UNSUPPORTED_TOPIC_CATEGORY.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The entity is changed only after every check has passed, so a rejected request leaves it
		// as it was.
		patchTopicLinkType(topicLinkType, topicLinkTypeData);
		return new ResponseEntity(
				new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Creates or replaces the title of one language for a non-default type. Title and reverse
	 * title must both be non-empty and the language code known, otherwise the answer is 400
	 * INVALID_DATA.
	 */
	@ApiOperation(value = "Save title traduction by Topic link type id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PutMapping(value = "/{id}/translate-title", consumes = "application/json")
	public ResponseEntity updateTitleByLanguage(@PathVariable String id,
			@RequestBody TopicLinkTypeTitleData topicLinkTypeTitleData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicLinkType topicLinkType;
		try {
			topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicLinkType.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			if (topicLinkType.isDefault()) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.CANNOT_EDIT_DEFAULT_TOPIC_LINK_TYPE.name()),
						HttpStatus.UNAUTHORIZED);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeTitleData.getTitle())
				&& !QacoverageUtils.isNullOrEmpty(topicLinkTypeTitleData.getReverseTitle())
				&& languageService.getByCode(topicLinkTypeTitleData.getLanguage()) != null) {
			// Goes through saveTopicLinkTypeTitle, which updates the title stored for this type
			// and language or creates one.
			saveTopicLinkTypeTitle(topicLinkTypeTitleData, topicLinkType);
			return new ResponseEntity(new MessageResponseData(
					TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_TITLE_SAVED.name()), HttpStatus.OK);
		}
		return new ResponseEntity(
				new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Returns one language's title for a type. An unknown language gives 404, while a known
	 * language without a title still answers 200 with TITLE_NOT_DEFINED, so clients must read the
	 * body rather than the status.
	 */
	@ApiOperation(value = "Get title traduction by Topic link type id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/{id}/translate-title/{lang}", produces = "application/json")
	public ResponseEntity getTitleByLanguage(@PathVariable String id, @PathVariable String lang) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			TopicLinkType topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicLinkType.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (languageService.getByCode(lang) == null) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.LANGUAGE_NOT_SUPPORTED.name()),
					HttpStatus.NOT_FOUND);
		}
		// The id was already parsed inside the try above, so this second parse cannot fail.
		TopicLinkTypeTitle title = topicLinkTypeService.getTitleByTopicLinkTypeIdAndLanguage(UUID.fromString(id),
				languageService.getByCode(lang));
		if (title != null) {
			return new ResponseEntity(new TopicLinkTypeTitleData(title.getTitle(), title.getReverseTitle(),
					title.getLanguage().getCode(), title.getDescription()), HttpStatus.OK);
		}

		return new ResponseEntity(
				new MessageResponseData(TopicLinkTypeControllerResponseMessages.TITLE_NOT_DEFINED.name()),
				HttpStatus.OK);
	}

	/**
	 * ids is a comma-separated list, handled one id at a time in order. The first missing,
	 * foreign, default, malformed or still-referenced id ends the request with its own error, and
	 * the ids before it have already gone through delete and reordering. With ids "a,b" where b is
	 * a default type, a is deleted and the response is 401.
	 */
	@ApiOperation(value = "delete Topic link type")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "", produces = "application/json")
	public ResponseEntity deleteTopicLinkType(@RequestParam(required = true) String ids) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		String[] idsArray = ids.split(",");
		for (String id : idsArray) {
			try {
				TopicLinkType topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
				if (topicLinkType == null) {
					return new ResponseEntity(new MessageResponseData(
							TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
						topicLinkType.getAccount());
				if (userAccountValidity != null) {
					return userAccountValidity;
				}
				// The items after the deleted one are shifted once the delete went through so the
				// order stays gapless: with orders 1–5, deleting 3 turns 4 and 5 into 3 and 4.
				if (!topicLinkType.isDefault()) {
					topicLinkTypeService.delete(topicLinkType);
					reorderTopicLinkTypeAfterDelete(topicLinkType);
				} else {
					return new ResponseEntity(new MessageResponseData(
							TopicLinkTypeControllerResponseMessages.CANNOT_DELETE_DEFAULT_TOPIC_LINK_TYPE.name()),
							HttpStatus.UNAUTHORIZED);
				}
			} catch (IllegalArgumentException e) {
				return new ResponseEntity(
						new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException e) {
				// A DataIntegrityViolationException raised by the delete is reported as
				// TOPIC_LINK_TYPE_USED.
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_USED.name()), HttpStatus.UNAUTHORIZED);
			}

		}

		return new ResponseEntity(
				new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Moves a type to the front when after is "first", or right after the type whose id is given,
	 * which must belong to an account of the same name. A move towards a higher order goes through
	 * reorderTopicLinkTypeDownMove, and a move towards a lower one through
	 * reorderTopicLinkTypeUpMove.
	 */
	@ApiOperation(value = "Move a Topic link type ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "/move/{topicLinkTypeId}", consumes = "application/json")
	public ResponseEntity moveTopicLinkType(@PathVariable String topicLinkTypeId,
			@RequestBody MoveTopicLinkTypeData moveTopicLinkTypeData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicLinkType topicLinkType, afterTopicLinkType;
		try {
			topicLinkType = topicLinkTypeService.get(UUID.fromString(topicLinkTypeId));
			if (topicLinkType == null) {
				return new ResponseEntity(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicLinkType.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// "first" is matched in any case; any other value must be the UUID of an existing
			// type, and a malformed value falls into the INVALID_DATA catch.
			if (moveTopicLinkTypeData.getAfter().equalsIgnoreCase("first")) {
				reorderTopicLinkTypeAfterMoveToFirst(topicLinkType);
			} else {
				afterTopicLinkType = topicLinkTypeService.get(UUID.fromString(moveTopicLinkTypeData.getAfter()));
				if (afterTopicLinkType == null) {
					return new ResponseEntity(new MessageResponseData(
							TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// Accounts are compared by name, ignoring case, and a mismatch is rejected before
				// any order changes.
				if (!afterTopicLinkType.getAccount().getName().equalsIgnoreCase(topicLinkType.getAccount().getName()))
					return new ResponseEntity(
							new MessageResponseData(
									TopicLinkTypeControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				// With orders 1–5, moving 2 after 4 finds 2 < 4 and takes the down path, while
				// moving 5 after 2 finds 5 > 2 and takes the up path.
				if (topicLinkType.getOrder() < afterTopicLinkType.getOrder()) {
					reorderTopicLinkTypeDownMove(topicLinkType, afterTopicLinkType);
				} else {
					reorderTopicLinkTypeUpMove(topicLinkType, afterTopicLinkType);
				}
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(
				new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns the category enum names from the project's menu schema that the user may see. Under
	 * ON_PREMISE the stored names are in encoded form, so each is matched against every
	 * TopicCategories constant encoded with the machine id; a match becomes the constant's name
	 * and a name with no match is dropped. Super administrators, project owners and users not
	 * assigned to the project keep the full list. Other assigned users keep a category only if
	 * their role's privileges hold VIEW_ or MANAGE_ followed by it, so VIEW_SPRINT keeps SPRINT.
	 */
	public List<String> getProjectTopicCategories(Project project, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		ProjectUser connectedProjectUser = projectService.getAssignedUserByProjectAndUser(project.getId(),
				connectedUser.getId());
		List<String> topicCategories = project.getProjectMenuSchema().getProjectMenuTopicCategories().stream()
				.map(item -> item.getTopicCategory().getName()).collect(Collectors.toList());
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			List<String> categories = new ArrayList<String>();
			for (String topicCategoryName : topicCategories) {
				for (TopicCategories category : TopicCategories.values()) {
					if (topicCategoryName
							.equals(LicenseValuesCryptor.sha1Encode(category.name(),
									licenseConfig.getOriginalMachineId()))) {
						categories.add(category.name());
					}
				}
			}
			topicCategories = categories;
		}
		if (!connectedUser.isSuperAdministrator()) {
			if (connectedProjectUser != null && !connectedProjectUser.isOwner()) {
				topicCategories = topicCategories.stream()
						.filter(cat -> QacoverageUtils.checkItemInList("VIEW_" + cat,
								connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr())
								|| QacoverageUtils.checkItemInList("MANAGE_" + cat,
										connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr()))
						.collect(Collectors.toList());
			}
		}
		return topicCategories;
	}

	/**
	 * Runs after the delete and takes the deleted entity as its reference. Each type the service
	 * returns as following it loses one from its order and is saved on its own.
	 */
	private void reorderTopicLinkTypeAfterDelete(TopicLinkType topicLinkType) {
		List<TopicLinkType> nextTopicLinkTypes = topicLinkTypeService.getTopicLinkTypeAfterSelected(topicLinkType);
		for (TopicLinkType nextTopicLinkType : nextTopicLinkTypes) {
			int oldOrder = nextTopicLinkType.getOrder();
			nextTopicLinkType.setOrder(oldOrder - 1);
			topicLinkTypeService.save(nextTopicLinkType);
		}
	}

	/**
	 * The list is fetched before the moved type's order changes, so the lookup sees the original
	 * orders. The moved type then takes the target's order and each returned type drops by one;
	 * with orders 1–5 and 2 moved after 4, the moved type becomes 4 and each returned type loses
	 * one.
	 */
	private void reorderTopicLinkTypeDownMove(TopicLinkType topicLinkType, TopicLinkType afterTopicLinkType) {
		List<TopicLinkType> nextTopicLinkTypes = topicLinkTypeService
				.getTopicLinkTypeBetweenSelected(topicLinkType, afterTopicLinkType);
		topicLinkType.setOrder(afterTopicLinkType.getOrder());
		topicLinkTypeService.save(topicLinkType);
		for (TopicLinkType nextTopicLinkType : nextTopicLinkTypes) {
			int oldOrder = nextTopicLinkType.getOrder();
			nextTopicLinkType.setOrder(oldOrder - 1);
			topicLinkTypeService.save(nextTopicLinkType);
		}
	}

	/**
	 * Mirror of the down move. The list is again fetched before any order changes; the moved type
	 * then takes the target's order plus one and each returned type rises by one, so 5 moved after
	 * 2 becomes 3.
	 */
	private void reorderTopicLinkTypeUpMove(TopicLinkType topicLinkType, TopicLinkType afterTopicLinkType) {
		List<TopicLinkType> nextTopicLinkTypes = topicLinkTypeService
				.getTopicLinkTypeBetweenSelected(topicLinkType, afterTopicLinkType);
		topicLinkType.setOrder(afterTopicLinkType.getOrder() + 1);
		topicLinkTypeService.save(topicLinkType);
		for (TopicLinkType nextTopicLinkType : nextTopicLinkTypes) {
			int oldOrder = nextTopicLinkType.getOrder();
			nextTopicLinkType.setOrder(oldOrder + 1);
			topicLinkTypeService.save(nextTopicLinkType);
		}
	}

	/**
	 * The list is fetched while the moved type still holds its old order. Each returned type then
	 * gains one and the moved type takes order 1; with orders 1–5 and 4 moved first, 4 becomes 1.
	 */
	private void reorderTopicLinkTypeAfterMoveToFirst(TopicLinkType topicLinkType) {
		List<TopicLinkType> nextTopicLinkTypes = topicLinkTypeService.getTopicLinkTypeBeforeSelected(topicLinkType);
		for (TopicLinkType nextTopicLinkType : nextTopicLinkTypes) {
			int oldOrder = nextTopicLinkType.getOrder();
			nextTopicLinkType.setOrder(oldOrder + 1);
			topicLinkTypeService.save(nextTopicLinkType);
		}
		topicLinkType.setOrder(1);
		topicLinkTypeService.save(topicLinkType);
	}

	/**
	 * Converts an entity into the response DTO. avatarKey is filled when an avatar is set,
	 * otherwise mediaId comes from the icon, and never both. Titles are sorted ascending by title
	 * text with String ordering, so upper-case initials sort before lower-case ones, and createdAt
	 * is formatted as yyyy-MM-dd HH:mm:ss in UTC.
	 */
	public TopicLinkTypeData buildTopicLinkTypeData(TopicLinkType topicLinkType) {
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe and this bean serves concurrent requests.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<TopicLinkTypeTitleData> titles = new ArrayList<>();
		List<TopicLinkTypeTitle> topicLinkTypeTitles = topicLinkTypeService
				.getTitlesByLinkTypeId(topicLinkType.getId());
		Avatar avatar = topicLinkType.getAvatar();
		String iconPath = getAvatarPath(avatar, topicLinkType);
		String mediaId = null;
		String avatarKey = null;
		if (avatar != null) {
			avatarKey = topicLinkType.getAvatar().getKey();
		} else {
			mediaId = topicLinkType.getIcon().getId().toString();
		}

		topicLinkTypeTitles.stream().forEach(e -> titles.add(new TopicLinkTypeTitleData(e.getTitle(),
				e.getReverseTitle(), e.getLanguage().getCode(), e.getDescription())));
		Comparator<TopicLinkTypeTitleData> ascendingComparator = Comparator
				.comparing(TopicLinkTypeTitleData::getTitle);
		List<String> topicCats = new ArrayList<String>();
		// Under ON_PREMISE the stored category names are mapped back to enum names by encoding
		// every TopicCategories constant. An encoding exception is printed, and the names found
		// before it are kept. Other licenses return the stored names as they are.
		if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			try {
				for (TopicCategory cat : topicLinkType.getTopicCategories()) {
					for (TopicCategories catValue : TopicCategories.values())
						if (cat.getName().equals(LicenseValuesCryptor.sha1Encode(catValue.name(),
								licenseConfig.getOriginalMachineId())))
							topicCats.add(catValue.name());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			topicCats = topicLinkType.getTopicCategories().stream().map(TopicCategory::getName)
					.collect(Collectors.toList());
		}
		return new TopicLinkTypeData(topicLinkType.getId().toString(), titles.stream().sorted(ascendingComparator)
				.collect(Collectors.toList()), topicLinkType.getAccount().getName(),
				dateFormatter.format(topicLinkType.getCreatedAt()), iconPath, avatarKey, mediaId,
				topicLinkType.getColor(), topicLinkType.isActive(), topicLinkType.isDefault(),
				topicLinkType.getLinkType(), topicLinkType.getOrder(), topicCats);
	}

	/**
	 * Builds the icon URL from the ftp_host_url and ftp_folder_path parameters of the default
	 * account. With host H, folder F and avatar file a.png it yields
	 * H/F/universal-avatars/TRACEABILITY_TOPIC_LINK_TYPE/a.png. Without an avatar it yields
	 * H/F/attachments/<account id>/traceability-topic-link-type/<type id>/<media id>, with the
	 * media's extension appended directly and no separator added.
	 */
	public String getAvatarPath(Avatar avatar, TopicLinkType topicLinkType) {
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName)
				.getValue();
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String iconFtpFolder = "/universal-avatars/" + AvatarTypes.TRACEABILITY_TOPIC_LINK_TYPE.name() + "/";
		return avatar != null ? host + "/" + baseFolder + iconFtpFolder + avatar.getFileName()
				: host + "/" + baseFolder + "/attachments/" + topicLinkType.getAccount().getId().toString() + "/"
						+ "traceability-topic-link-type" + "/" + topicLinkType.getId().toString() + "/"
						+ topicLinkType.getIcon().getId() + topicLinkType.getIcon().getExtension();
	}

	/**
	 * Applies only the fields present in the DTO. Avatar and icon exclude each other: setting one
	 * clears the other, and if both are sent the media id is applied second and wins. A non-empty
	 * category list replaces the current one, each name resolved in plain form under SAAS and
	 * encoded otherwise, and an encoding failure is printed and leaves a null entry. The entity is
	 * saved before the titles are written one language at a time.
	 */
	private void patchTopicLinkType(TopicLinkType topicLinkType, TopicLinkTypeData topicLinkTypeData) {
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAvatarKey())) {
			topicLinkType.setIcon(null);
			topicLinkType.setAvatar(avatarService.getByKeyAndType(topicLinkTypeData.getAvatarKey(),
					AvatarTypes.TRACEABILITY_TOPIC_LINK_TYPE));
		}
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getMediaId())) {
			topicLinkType.setIcon(mediaService.getById(UUID.fromString(topicLinkTypeData.getMediaId())));
			topicLinkType.setAvatar(null);
		}
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getColor())) {
			topicLinkType.setColor(topicLinkTypeData.getColor());
		}
		if (topicLinkTypeData.getIsActive() != null) {
			topicLinkType.setActive(topicLinkTypeData.getIsActive());
		}
		if (topicLinkTypeData.getTopicCategories() != null && !topicLinkTypeData.getTopicCategories().isEmpty()) {
			topicLinkType.getTopicCategories().clear();
			topicLinkType
					.setTopicCategories(topicLinkTypeData.getTopicCategories().stream()
							.map(category -> {
								try {
									return topicCategoryService
											.getTopicCategoryByName(licenseConfig.getLicenseType()
													.equals(AccountLicenseTypes.SAAS.name()) ? category
															: LicenseValuesCryptor.sha1Encode(category,
																	licenseConfig.getOriginalMachineId()));
								} catch (InvalidKeyException | UnsupportedEncodingException
										| NoSuchAlgorithmException e) {
									e.printStackTrace();
									return null;
								}
							}).collect(Collectors.toList()));
		}
		topicLinkTypeService.save(topicLinkType);
		if (topicLinkTypeData.getTitles() != null && !topicLinkTypeData.getTitles().isEmpty()) {
			topicLinkTypeData.getTitles().stream().forEach(e -> saveTopicLinkTypeTitle(e, topicLinkType));
		}
	}

	/**
	 * Builds and saves a new non-default type from input that has already been checked. When both
	 * avatarKey and mediaId are sent, the avatar is used and the media ignored, the opposite of
	 * patchTopicLinkType. Categories are resolved only for QACOVERAGE_LINK, other link types get
	 * an empty list, and an encoding failure yields a null entry. The link type is stored
	 * upper-cased and the order is one past the account's last, so a last order of 7 gives 8.
	 */
	private void saveTopicLinkType(TopicLinkTypeData topicLinkTypeData, Account account) {
		List<TopicLinkTypeTitle> titles = new ArrayList<>();
		topicLinkTypeData.getTitles().stream().forEach(e -> titles.add(new TopicLinkTypeTitle(e.getTitle(),
				e.getReverseTitle(), e.getDescription(), languageService.getByCode(e.getLanguage()))));
		Avatar avatar = null;
		Media media = null;
		if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getAvatarKey())) {
			avatar = avatarService.getByKeyAndType(topicLinkTypeData.getAvatarKey(),
					AvatarTypes.TRACEABILITY_TOPIC_LINK_TYPE);
		} else if (!QacoverageUtils.isNullOrEmpty(topicLinkTypeData.getMediaId())) {
			media = mediaService.getById(UUID.fromString(topicLinkTypeData.getMediaId()));
		}
		List<TopicCategory> topicCategories = new ArrayList<>();
		if (topicLinkTypeData.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())) {
			topicCategories = topicLinkTypeData.getTopicCategories().stream().map(category -> {
				try {
					return topicCategoryService
							.getTopicCategoryByName(licenseConfig.getLicenseType()
									.equals(AccountLicenseTypes.SAAS.name()) ? category
											: LicenseValuesCryptor.sha1Encode(category,
													licenseConfig.getOriginalMachineId()));
				} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
					e.printStackTrace();
					return null;
				}
			}).collect(Collectors.toList());
		}

		topicLinkTypeService.save(new TopicLinkType(topicLinkTypeData.getColor(), false,
				topicLinkTypeData.getIsActive(), topicLinkTypeData.getLinkType().toUpperCase(),
				topicLinkTypeService.getLastOrderByAccount(account) + 1, account, avatar, media, topicCategories,
				titles));
	}

	/**
	 * Writes the title of one language: an existing title for this type and language gets its
	 * title, reverse title and description overwritten, null values included. Otherwise a new
	 * title bound to the type is created, and both paths end in saveTitle.
	 */
	private void saveTopicLinkTypeTitle(TopicLinkTypeTitleData titleData, TopicLinkType topicLinkType) {
		TopicLinkTypeTitle title = topicLinkTypeService.getTitleByTopicLinkTypeIdAndLanguage(topicLinkType.getId(),
				languageService.getByCode(titleData.getLanguage()));
		if (title != null) {
			title.setTitle(titleData.getTitle());
			title.setReverseTitle(titleData.getReverseTitle());
			title.setDescription(titleData.getDescription());
		} else
			title = new TopicLinkTypeTitle(titleData.getTitle(), titleData.getReverseTitle(),
					titleData.getDescription(), languageService.getByCode(titleData.getLanguage()), topicLinkType);
		topicLinkTypeService.saveTitle(title);
	}

}
