/*
 * Serves the on-premise account administration API: listing and paging accounts, reading one,
 * creating, patching and deleting accounts, and attaching or detaching topic categories and
 * features. Handlers that take an account id parse it with UUID.fromString and load the account
 * through AccountService. A malformed id gives 400 INVALID_DATA, and a missing account gives 404
 * ACCOUNT_NOT_FOUND. Read paths turn entities into AccountData through buildAccountData. Other
 * results are a MessageResponseData holding the name of a response-message enum constant. Creation
 * validates with checkAccountDataFields, saves the account, then adds an owner project role.
 * Deletion clears dependent dashboards, sprints, topics and topic screens before removing the
 * account row and its attachment folder.
 */
package com.ralvetro.qacoverage.rest.account;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.dto.AccountData;
import com.ralvetro.qacoverage.rest.account.dto.AccountDataList;
import com.ralvetro.qacoverage.rest.account.dto.AccountFeatureData;
import com.ralvetro.qacoverage.rest.account.dto.AccountTopicCategoryData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.dashboard.DashboardService;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level PreAuthorize applies to every handler below, so each call needs the '**'
 * authority before any method body runs.
 */
@RestController
@RequestMapping(value = "/on-premise/account")
@CrossOrigin(value = "*")
@Api(value = "/on-premise//account", consumes = "application/json, application/xml")
@PreAuthorize("hasAuthority('**')")
public class OnPremiseAccountController {

	
	@Autowired
	private AccountService accountService;

	@Autowired
	private LanguageService languageService;

	
	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private TopicCategoryService topicCategoryService;

	@Autowired
	private TopicTypeService topicTypeService;

	@Autowired
	private MediaService mediaService;

	@Autowired
	private UserProjectPrivilegeService projectPrivilegeService;

	@Autowired
	private UserProjectRoleService userProjectRoleService;

	@Autowired
	private DashboardService dashboardService;

	@Autowired
	private TopicScreenService topicScreenService;

	@Autowired
	private TopicService topicService;

	@Autowired
	private FeatureService featureService;

	/**
	 * Read from configuration and copied into each new account by addNewAccount; patchAccount
	 * never changes it.
	 */
	@Value("${notification.polling.frequency.seconds}")
	private int notificationPollingFrequency;


	@Autowired
	private SprintService sprintService;
	/**
	 * An account whose name matches this value, ignoring case, is refused by updateAccount and
	 * deleteAccountById. deleteAttachmentsFolder also uses this name to look up the FTP root
	 * folder parameter.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	@ApiOperation(value = "Get All Accounts")
	@GetMapping(value = "/all", produces = "application/json")
	public ResponseEntity getAllAccounts() throws IOException {
		List<AccountData> accountsData = new ArrayList<>();

		List<Account> accounts = this.accountService.getAll(AccountLicenseTypes.ON_PREMISE.name());
		for (Account account : accounts) {
			accountsData.add(buildAccountData(account));
		}

		return new ResponseEntity(accountsData, HttpStatus.OK);
	}

	@ApiOperation(value = "Get All Accounts per page")
	@GetMapping(value = "", produces = "application/json")
	public ResponseEntity getAllAccountsPerPage(@RequestParam(required = true) int page,
			@RequestParam(required = true) int limit, @RequestParam(required = false) String search) throws IOException {

		int total = 0;
		List<AccountData> accountsData = new ArrayList<>();

		// The client sends a 1-based page number and the service receives a 0-based index, so
		// page=1 becomes 0 and page=3 becomes 2.
		int selectedPage = page - 1;

		List<Account> accounts;

		// With a non-empty search, both the count and the page come from the keyword queries. The
		// total is the size of the whole filtered set, while accounts holds only one page of it.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			total = this.accountService.countAllByKeyword(AccountLicenseTypes.ON_PREMISE.name(), search);
			accounts = this.accountService.getAllPerPageAndKeyword(AccountLicenseTypes.ON_PREMISE.name(), selectedPage,
					limit, search);
		} else {
			total = this.accountService.countAll(AccountLicenseTypes.ON_PREMISE.name());
			accounts = this.accountService.getAllPerPage(AccountLicenseTypes.ON_PREMISE.name(), selectedPage, limit);
		}

		for (Account account : accounts) {
			accountsData.add(buildAccountData(account));
		}

		// The total is sent with the page so the client knows how many rows exist beyond the
		// current page.
		return new ResponseEntity(new AccountDataList(total, accountsData), HttpStatus.OK);
	}

	@ApiOperation(value = "Get   Account  by id")
	@GetMapping(value = "/{id}", produces = "application/json")
	public ResponseEntity getAccountById(@PathVariable String id) throws IOException {

		Account account;

		try {
			// A malformed id makes UUID.fromString throw IllegalArgumentException, which the catch
			// below turns into 400 INVALID_DATA.
			account = accountService.getById(UUID.fromString(id));

			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity(buildAccountData(account), HttpStatus.OK);
	}

	@ApiOperation(value = "Add new account")
	@PostMapping(value = "", consumes = "application/json")
	public ResponseEntity addNewAccount(@RequestBody AccountData accountData)
			throws InvalidKeyException, NumberFormatException, UnsupportedEncodingException, NoSuchAlgorithmException {

		// Checks run in a fixed order: field validation, then name uniqueness, then language
		// existence. The first failure returns 400 and nothing is saved.
		if (!checkAccountDataFields(accountData)) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (this.accountService.getByName(accountData.getName()) != null) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NAME_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (this.languageService.getByCode(accountData.getLanguage()) == null) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.INVALID_LANGUAGE.name()),
					HttpStatus.BAD_REQUEST);
		}

		// A language code of "EN" in any case maps to locale "en-ca". Every other language code
		// that passed the lookup above maps to "fr".
		String localeName = accountData.getLanguage().equalsIgnoreCase("EN") ? "en-ca" : "fr";
		// Both prices arrive as strings and are parsed with Double.parseDouble, so a non-numeric
		// price throws the NumberFormatException declared on this method. The new account starts
		// with annual discount 0.0, MONTHLY billing and the configured polling frequency.
		Account createdAccount = this.accountService.saveNew(
				new Account(accountData.getName(), accountData.getTimezone(), localeName, accountData.getStartDate(),
						accountData.getEndDate(), accountData.getMaxProjectsNumber().intValue(),
						accountData.getMaxUsersNumber().intValue(), accountData.getMaxTopicsNumber().intValue(),
						accountData.getDisplayLastUsedProject().intValue(), this.notificationPollingFrequency,
						accountData.getAttachmentLimit().intValue(),
						this.languageService.getByCode(accountData.getLanguage()),
						Double.valueOf(Double.parseDouble(accountData.getAnnualPrice())),
						Double.valueOf(Double.parseDouble(accountData.getMonthlyPrice())), Double.valueOf(0.0), "",
						BillingPeriodicity.MONTHLY.name(), null, AccountLicenseTypes.ON_PREMISE.name(), true),
				AccountLicenseTypes.SAAS.name(), "");

		// The owner role holds exactly one privilege, USER_PROJECT_OWNER. It is created after
		// saveNew because the role must reference the saved account.
		List<UserProjectPrivilege> creatorPrivileges = Arrays
				.asList(new UserProjectPrivilege[] { this.projectPrivilegeService.getPrivilegeByName("USER_PROJECT_OWNER") });

		createProjectRole("ROLE_OWNER", creatorPrivileges, createdAccount);


		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_ADDED.name()),
				HttpStatus.CREATED);
	}

	@ApiOperation(value = "Get   Account Topic Categories by id")
	@GetMapping(value = "/{id}/topic-category", produces = "application/json")
	public ResponseEntity getTopicCategoriesByAccountId(@PathVariable String id) {

		Account account;

		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<AccountTopicCategoryData> returnedList = new ArrayList<AccountTopicCategoryData>();

		// Each attached category is sent back as its id string and name only.
		account.getTopicCategories().stream()
				.forEach(item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));

		return new ResponseEntity(returnedList, HttpStatus.OK);
	}

	@ApiOperation(value = "Add topic category to account")
	@PostMapping(value = "{id}/topic-category", consumes = "application/json")
	public ResponseEntity addTopicCategoryToAccount(@PathVariable String id, @RequestBody AccountTopicCategoryData accountTopicCategoryData) {
		// A blank category id is rejected before any lookup, so neither UUID.fromString nor the
		// services see it.
		if(QacoverageUtils.isNullOrEmpty(accountTopicCategoryData.getTopicCategoryId())) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		Account account;
		TopicCategory topicCategory;

		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			 // This parse sits inside the same try as the account lookup, so a malformed category
			 // id also gives 400 INVALID_DATA.
			 topicCategory = topicCategoryService.getTopicCategoryById(UUID.fromString(accountTopicCategoryData.getTopicCategoryId()));
			if(topicCategory == null){
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The duplicate check matches by id. If the category is already attached, the account is
		// left unchanged and the handler answers 401 UNAUTHORIZED.
		if(account.getTopicCategories().stream()
				.filter(u -> u.getId().equals(topicCategory.getId())).count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_ALREADY_ADDED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// The category is added to the in-memory collection, and the save below persists it.
		account.addTopicCategories(topicCategory);
		accountService.save(account);

		return new ResponseEntity(new AccountTopicCategoryData(topicCategory.getId().toString(), topicCategory.getName()),
				HttpStatus.CREATED);

	}

	@ApiOperation(value = "Remove topic category from account")
	@DeleteMapping("/{id}/topic-category")
	public ResponseEntity removeTopicCategoryToAccount(
			@PathVariable String id,
			@ApiParam(required = true) @RequestParam String topicCategoryId) {

		Account account;
		TopicCategory topicCategory;
		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			topicCategory = topicCategoryService.getTopicCategoryById(UUID.fromString(topicCategoryId));
			if(topicCategory == null){
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The id was already parsed successfully in the try above, so this second UUID.fromString
		// cannot throw here.
		if(account.getTopicCategories().stream()
				.filter(u -> u.getId().equals(UUID.fromString(topicCategoryId))).count() == 0) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}
		// Removal is refused while any topic type in this account uses the category. The lookup
		// goes by account name and category name, not by ids.
		if(!topicTypeService.getAllByAccountAndTopicCategoryName(account.getName(), topicCategory.getName()).isEmpty()) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		account.removeTopicCategories(topicCategory);
		accountService.save(account);

		return new ResponseEntity(
				new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_REMOVED.name()),
				HttpStatus.OK);

	}

	@ApiOperation(value = "Get available topic categories to add to account ")
	@GetMapping(value = "/{id}/available-topic-categories", produces = "application/json")
	public ResponseEntity getAvailableTopicCategoriesForAccountById(@PathVariable String id) {
		Account account;
		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<TopicCategory> topicCategories;
		// Sends the ids of the attached categories to the service, so the result holds only
		// categories the account does not have yet.
		topicCategories = topicCategoryService.getTopicCategoriesNotIn(account.getTopicCategories().stream()
				.map(AbstractEntity::getId).collect(Collectors.toList()));
		List<AccountTopicCategoryData> returnedList = new ArrayList<AccountTopicCategoryData>();
		topicCategories.stream()
				.forEach(item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}

	@ApiOperation(value = "Get available features to add to account ")
	@GetMapping(value = "/{id}/available-features", produces = "application/json")
	public ResponseEntity getAvailableFeaturesForAccountById(@PathVariable String id) {
		Account account;
		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<Feature> features;
		// Same approach as for topic categories: the attached feature ids are sent as the
		// exclusion list.
		features = featureService.getFeaturesNotIn(account.getAccountFeatures().stream()
				.map(AbstractEntity::getId).collect(Collectors.toList()));
		List<AccountFeatureData> returnedList = new ArrayList<AccountFeatureData>();
		features.stream()
				.forEach(item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}

	@ApiOperation(value = "Add feature to account")
	@PostMapping(value = "{id}/feature", consumes = "application/json")
	public ResponseEntity addFeatureToAccount(@PathVariable String id, @RequestBody AccountFeatureData accountFeatureData) {
		if(QacoverageUtils.isNullOrEmpty(accountFeatureData.getFeatureId())) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		Account account;
		Feature feature;

		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// A missing feature gives 404 with the message from the account-package enum, not the
			// account enum.
			feature  = featureService.getById(UUID.fromString(accountFeatureData.getFeatureId()));

			if(feature == null){
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Matching is by feature id. An already attached feature gives 401 UNAUTHORIZED and no
		// save.
		if(account.getAccountFeatures().stream()
				.filter(u -> u.getId().equals(feature.getId())).count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_ALREADY_ADDED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		account.addFeature(feature);
		accountService.save(account);

		return new ResponseEntity(new AccountFeatureData(feature.getId().toString(), feature.getName()),
				HttpStatus.CREATED);

	}

	@ApiOperation(value = "Remove feature from account")
	@DeleteMapping("/{id}/feature")
	public ResponseEntity removeFeatureFromAccount(
			@PathVariable String id,
			@ApiParam(required = true) @RequestParam String featureId) {

		Account account;
		Feature feature;
		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			feature = featureService.getById(UUID.fromString(featureId));
			if(feature == null){
				return new ResponseEntity(
						new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		if(account.getAccountFeatures().stream()
				.filter(u -> u.getId().equals(feature.getId())).count() == 0) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}
		// Each privilege string of each user role in the account is turned into its
		// UserAccountPrivileges constant. If that constant's package features include this
		// feature's name, the removal stops with 401 and the feature stays attached.
		for(UserRole userRole : account.getUserRoles()) {
			if(userRole.getAccountPrivilegesStr().stream().anyMatch
					(priv -> UserAccountPrivileges.valueOf(priv).getAccountPackageFeature().contains(feature.getName()))) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_USED_IN_USER_ROLE.name()),
						HttpStatus.UNAUTHORIZED);
			}

		}
		account.removeFeature(feature);
		accountService.save(account);

		return new ResponseEntity(
				new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_REMOVED.name()),
				HttpStatus.OK);

	}

	@ApiOperation(value = "Get   Account features by id")
	@GetMapping(value = "/{id}/feature", produces = "application/json")
	public ResponseEntity getFeaturesByAccountId(@PathVariable String id) {

		Account account;

		try {
			account = accountService.getById(UUID.fromString(id));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		List<AccountFeatureData> returnedList = new ArrayList<AccountFeatureData>();
		// Lists the features attached to the account, each as an id string and name.
		account.getAccountFeatures().stream()
				.forEach(item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));

		return new ResponseEntity(returnedList, HttpStatus.OK);
	}

	@ApiOperation(value = "Update account")
	@PatchMapping(value = "", consumes = "application/json")
	public ResponseEntity updateAccount(@RequestBody AccountData accountData) throws IOException {

		// Acts as a partial update: only fields present in the body are applied, in patchAccount.
		// Every guard below runs first, against the stored account, so a rejected request leaves
		// the account unchanged.
		Account account;

		try {
			account = this.accountService.getById(UUID.fromString(accountData.getId()));
			if (account == null) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The configured default account can never be edited through this endpoint.
		if(account.getName().equalsIgnoreCase(defaultAccountName)) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_CANNOT_BE_UPDATED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		Account existingAccount = accountService.getByName(accountData.getName());
		// isEqualTo lets an account keep its own name. Any other account already holding the
		// requested name blocks the change.
		if ((existingAccount != null) && (!existingAccount.isEqualTo(account))) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NAME_USED.name()),
					HttpStatus.BAD_REQUEST);
		}

		// When both dates are sent, start must not be after end.
		if (accountData.getStartDate() != null && accountData.getEndDate() != null && accountData.getStartDate().after(accountData.getEndDate())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_START_DATE.name()),
					HttpStatus.BAD_REQUEST);
		}

		// When only a start date is sent, it is checked against the stored end date. For example,
		// a new start on day 10 with a stored end on day 5 is rejected.
		if (accountData.getStartDate()!= null && accountData.getEndDate() == null && account.getEndDate() != null && accountData.getStartDate().after(account.getEndDate())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_START_DATE.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(accountData.getName())) {
			if (!QacoverageUtils.isValidAccountName(accountData.getName())) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.INVALID_ACCOUNT_NAME.name()),
						HttpStatus.BAD_REQUEST);
			}
		}

		// Mirror of the check above: a lone new end date must not fall before the stored start
		// date.
		if (accountData.getEndDate() != null && accountData.getStartDate() == null && account.getStartDate() != null && account.getStartDate().after(accountData.getEndDate())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_END_DATE.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The user cap may not drop below the current number of active users. For example, 8
		// active users with a requested max of 5 gives 401.
		if (accountData.getMaxUsersNumber() != null && account.getActiveUsers().size() > accountData.getMaxUsersNumber()) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.MAX_USERS_CANNOT_DECREASE.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// A value of 0 skips this comparison. patchAccount then stores the 0, since it copies any
		// non-null project cap.
		if (accountData.getMaxProjectsNumber() != null && accountData.getMaxProjectsNumber() != 0 && account.getProjects().size() > accountData.getMaxProjectsNumber()) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.MAX_PROJECTS_CANNOT_DECREASE.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// The attachment limit may not go below the megabytes already used. For example, a limit
		// of 100 with 120 MB in use is refused.
		if (accountData.getAttachmentLimit() != null && accountData.getAttachmentLimit() < account.getActualAttachmentSizeMb()) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ATTACHMENT_LIMIT_CAANNOT_DECREASE.name()),
					HttpStatus.UNAUTHORIZED);
		}


		// Every guard passed, so patchAccount applies the fields and saves.
		patchAccount(account, accountData);

		return new ResponseEntity(
				new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_UPDATED.name()),
				HttpStatus.OK);
	}
	@ApiOperation(value = "Delete Accounts by Ids", notes = "")
	@DeleteMapping("")
	public ResponseEntity deleteAccountById(@RequestParam(required = true) String ids) {
		// Ids are handled one at a time in list order, and each account is deleted before the next
		// id is checked. If a later id fails, the handler returns that error while earlier
		// accounts stay deleted.
		String[] idsArray = ids.split(",");
		for (String id : idsArray)
			try {
				Account account = accountService.getById(UUID.fromString(id));
				if (account == null) {
					return new ResponseEntity(
							new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				if(account.getName().equalsIgnoreCase(defaultAccountName)) {
					return new ResponseEntity(
							new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_CANNOT_BE_DELETED.name()),
							HttpStatus.UNAUTHORIZED);
				}

				// Dependent rows go first, then the account is loaded again by id and passed to
				// delete.
				prepareToDelete(account);
				this.accountService.delete(accountService.getById(UUID.fromString(id)));
				// The attachment folder goes after the account rows. A folder failure is only
				// printed inside deleteAttachmentsFolder, so it never fails the delete.
				deleteAttachmentsFolder(account);

			} catch (IllegalArgumentException exception) {
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException e) {
				e.printStackTrace();
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (IOException e) {
				e.printStackTrace();
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (StripeException e) {
				e.printStackTrace();
				return new ResponseEntity(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}

		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * All three lists are fetched before any deletion starts. Deletion then runs in a fixed order:
	 * dashboards, sprints, topics, and finally the account's topic screens.
	 */
	private void prepareToDelete(Account account) throws IOException {
		List<Dashboard> dashboards = this.dashboardService.getAllByAccountNameAndUser(account.getName());


		List<Topic> topics = this.topicService.getAllInAccount(account);


		List<Sprint> sprints = this.sprintService.getAllInAccount(account);


		for (Dashboard dashboard : dashboards) {
			this.dashboardService.deleteDashboard(dashboard);
		}


		for (Sprint sprint : sprints) {
			this.sprintService.delete(sprint);
		}


		for (Topic topic : topics) {
			// Each topic is deleted together with its category name, taken from the topic's own
			// category.
			this.topicService.delete(topic, topic.getTopicCategory().getName());
		}


		account.getTopicScreens().forEach(sc -> this.topicScreenService.delete(sc));
	}


	/**
	 * Applies only the fields present in the request, then saves once at the end. Values skipped
	 * by the null, empty or zero checks below keep their stored values.
	 */
	private void patchAccount(Account account, AccountData accountData) {

		// An empty name keeps the current name, and a non-empty one was already checked for
		// validity and uniqueness in updateAccount.
		if (!QacoverageUtils.isNullOrEmpty(accountData.getName())) {
			account.setName(accountData.getName());
		}

		if (!QacoverageUtils.isNullOrEmpty(accountData.getLocaleName())) {
			account.setLocaleName(accountData.getLocaleName());
		}

		if (accountData.getTimezone() != null && !QacoverageUtils.isNullOrEmpty(accountData.getTimezone())) {
			account.setTimezone(accountData.getTimezone());
		}

		// A date is copied whenever it is non-null and its string form is not blank.
		if (accountData.getStartDate() != null && !(accountData.getStartDate().toString().isBlank())) {
			account.setStartDate(accountData.getStartDate());
		}

		if (accountData.getEndDate() != null && !(accountData.getEndDate().toString().isBlank())) {
			account.setEndDate(accountData.getEndDate());
		}

		// Unlike the user cap below, a project cap of 0 is stored.
		if (accountData.getMaxProjectsNumber() != null) {
			account.setMaxProjectsNumber(accountData.getMaxProjectsNumber());
		}

		// A user cap of 0 is ignored, so the stored cap stays.
		if (accountData.getMaxUsersNumber() != null && accountData.getMaxUsersNumber() != 0) {
			account.setMaxUsersNumber(accountData.getMaxUsersNumber());

		}

		if (accountData.getMaxTopicsNumber() != null) {
			account.setMaxTopicsNumber(accountData.getMaxTopicsNumber());
		}

		// A value of 0 is ignored and the stored setting stays.
		if (accountData.getDisplayLastUsedProject() != null && accountData.getDisplayLastUsedProject() != 0) {
			account.setDisplayLastUsedProject(accountData.getDisplayLastUsedProject());
		}

		// A non-zero monthly price also recalculates the annual price as monthly × 12 × (1 −
		// discount/100), using the stored discount. For example, monthly 10 with discount 20 gives
		// 10 × 12 × 0.8 = 96. A non-numeric price throws NumberFormatException from parseDouble.
		if (accountData.getMonthlyPrice() != null && Double.parseDouble(accountData.getMonthlyPrice()) != 0 ) {
			account.setMonthlyPrice(Double.parseDouble(accountData.getMonthlyPrice()));
			// The cast to double keeps the division fractional. In integer division, 20/100 would
			// be 0 and no discount would apply.
			account.setAnnualPrice(Double.parseDouble(accountData.getMonthlyPrice()) * 12 * (1 - ((double) account.getPriceAnnualDiscount() / 100)));
		}

		if(accountData.getAttachmentLimit() != null) {
			account.setAttachmentLimitMb(accountData.getAttachmentLimit());
		}

		// A discount of exactly 100 is ignored. Because this block runs after the monthly-price
		// block, the annual price is recomputed with the new discount and the current monthly
		// price. For example, monthly 10 with discount 25 gives 10 × 12 × 0.75 = 90.
		if(accountData.getAnnualDiscount()!= null && accountData.getAnnualDiscount() != 100) {
			account.setPriceAnnualDiscount(accountData.getAnnualDiscount());
			account.setAnnualPrice(account.getMonthlyPrice() * 12 * (1 - ((double) account.getPriceAnnualDiscount() / 100)));
		}

		// A single save persists every change made above.
		accountService.save(account);

	}

	/**
	 * Returns false if the name is missing or fails isValidAccountName, the timezone is missing,
	 * either the project or user cap is 0, the attachment limit is null, a given date prints
	 * blank, or start is after end. The language and prices are not checked here.
	 */
	private boolean checkAccountDataFields(AccountData accountData) {

		if ((QacoverageUtils.isNullOrEmpty(accountData.getName())
				|| !QacoverageUtils.isValidAccountName(accountData.getName()))
				|| QacoverageUtils.isNullOrEmpty(accountData.getTimezone())
				|| (accountData.getMaxProjectsNumber() == 0 || accountData.getMaxUsersNumber() == 0)
				|| accountData.getAttachmentLimit() == null
				|| ((accountData.getStartDate() != null && accountData.getStartDate().toString().isBlank())
				|| ((accountData.getEndDate() != null && accountData.getEndDate().toString().isBlank())))) {
			return false;
		}

		if (accountData.getStartDate() != null && accountData.getEndDate() != null
				&& accountData.getStartDate().after(accountData.getEndDate())) {
			return false;
		}

		return true;
	}

	private AccountData buildAccountData(Account account) throws IOException {

		// Created on each call because SimpleDateFormat is not thread-safe. It formats only the
		// creation timestamp.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		double actualAttachmentSize = account.getActualAttachmentSizeMb();

		// Rounds the used attachment size to two decimals with HALF_UP, so 7.456 MB is reported as
		// 7.46.
		BigDecimal actualAttachmentSizeBD = new BigDecimal(actualAttachmentSize);
		actualAttachmentSizeBD = actualAttachmentSizeBD.setScale(2, RoundingMode.HALF_UP);
		actualAttachmentSize = actualAttachmentSizeBD.doubleValue();


		// The user and project counts sent out are the current sizes of the account's active-user
		// and project collections, next to their caps.
		return new AccountData(account.getId().toString(), account.getName(), account.getAnnualPrice(),
				account.getMonthlyPrice(), account.getPriceAnnualDiscount(), account.getStartDate(),
				account.getEndDate(), account.getTimezone(), account.getLocaleName(),
				account.getLanguage().getCode(), account.getActiveUsers().size(),
				account.getMaxUsersNumber(), account.getProjects().size(),
				account.getMaxProjectsNumber(), account.getMaxTopicsNumber(),
				account.getAttachmentLimitMb(), actualAttachmentSize, account.getDisplayLastUsedProject(),
				account.getNotificationPollingFrequency(), dateFormatter.format(account.getCreatedAt()),
				account.getLicenseType(), null);
	}

	/**
	 * Saves a project role bound to the given account with the given privileges and returns the
	 * saved entity. addNewAccount ignores the return value.
	 */
	private UserProjectRole createProjectRole(String name, List<UserProjectPrivilege> privileges,
			Account adminAccount) {
		UserProjectRole newRole = userProjectRoleService.save(new UserProjectRole(name, adminAccount, privileges));
		return newRole;
	}


	/**
	 * The folder path is the ftp_folder_path parameter of the default account, followed by
	 * "/attachments/" and this account's id. For example, a root of "/data" gives
	 * "/data/attachments/<id>".
	 */
	private void deleteAttachmentsFolder(Account account) {
		try {
			this.mediaService.deleteDirectoryOnFTP(this.systemParameterService
					.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
					+ "/attachments/" + account.getId().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
