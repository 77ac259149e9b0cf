/*
 * Serves the /account REST endpoints for SaaS-license accounts: plain and paged listing, criteria
 * search, lookup by id, creation, partial update, bulk deletion, and linking or unlinking topic
 * categories and features. Handlers that take an account id parse it with UUID.fromString and load
 * it through AccountService. They answer a malformed id with 400 INVALID_DATA and an unknown one
 * with 404 ACCOUNT_NOT_FOUND, and errors carry a MessageResponseData holding an enum name. Read
 * endpoints share buildAccountData to turn an Account into AccountData. Deletion runs
 * prepareToDelete, then deletes the account row, then removes its attachments folder. The account
 * named by the account.default property is refused for both update and delete.
 */
package com.ralvetro.qacoverage.rest.account;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.dto.AccountData;
import com.ralvetro.qacoverage.rest.account.dto.AccountDataList;
import com.ralvetro.qacoverage.rest.account.dto.AccountFeatureData;
import com.ralvetro.qacoverage.rest.account.dto.AccountSearchCriteriaData;
import com.ralvetro.qacoverage.rest.account.dto.AccountSearchCriteriaDataList;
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
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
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
import java.util.LinkedHashMap;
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
 * Every handler requires the caller to hold the authority literally named '**', and cross-origin
 * requests are accepted from any origin.
 */
@RestController
@RequestMapping("/account")
@CrossOrigin(value = "*")
@Api(value = "/account", consumes = "application/json, application/xml")
@PreAuthorize("hasAuthority('**')")
public class SaasAccountController {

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
	private TopicFolderService topicFolderService;
	
	@Autowired
	private TopicService topicService;
	
	@Autowired
	private FeatureService featureService; 
	
	/**
	 * Copied unchanged into each account created by addNewAccount; updateAccount never changes it.
	 */
	@Value("${notification.polling.frequency.seconds}")
	private int notificationPollingFrequency; 
	
	@Autowired
	private SprintService sprintService;
	
	/**
	 * Matched case-insensitively against an account's name to block update and delete.
	 * deleteAttachmentsFolder also uses it as the account whose ftp_folder_path parameter gives
	 * the root folder.
	 */
	@Value("${account.default}")
	 private String defaultAccountName; 
	
	/**
	 * Returns every SaaS-license account as a bare JSON array, with no paging or total. Each
	 * element runs buildAccountData, which issues one topic-count query per topic category of that
	 * account, so cost grows with accounts times categories.
	 */
	@ApiOperation("Get All Accounts")
	@GetMapping(value = "/all", produces = "application/json")
	public ResponseEntity getAllAccounts() throws IOException {
		List<AccountData> accountsData = new ArrayList<AccountData>();
		List<Account> accounts = accountService.getAll(AccountLicenseTypes.SAAS.name());
		for (Account account : accounts) {
			accountsData.add(buildAccountData(account));
		}
		

		return new ResponseEntity(accountsData, HttpStatus.OK);
	}
	 
	/**
	 * page is one-based on the wire, and limit is the page size. The response wraps the page in
	 * AccountDataList together with a total counted under the same filter, so a client can compute
	 * the page count from total and limit.
	 */
	@ApiOperation("Get All Accounts per page")
	@GetMapping(value = "", produces = "application/json")
	public ResponseEntity getAllAccountsPerPage(@RequestParam(required = true) int page    , @RequestParam(required = true) int limit    , @RequestParam(required = false) String search   ) throws IOException {
		int total = 0 ; 
		List<AccountData> accountsData = new ArrayList<AccountData>();
		// Converts to the zero-based index the service methods take, so page=1, limit=20 asks for
		// index 0, the first twenty accounts.
		int selectedPage = page - 1;
		List<Account> accounts  ; 
		// A null or empty search selects the unfiltered count and page. Any other value goes to
		// the keyword variants for both the count and the page, so total always matches the list
		// it accompanies.
		if(!QacoverageUtils.isNullOrEmpty(search)) {
			total = accountService.countAllByKeyword(AccountLicenseTypes.SAAS.name(), search);
			accounts = accountService.getAllPerPageAndKeyword(AccountLicenseTypes.SAAS.name(), selectedPage, limit, search);
		}else {
			total = accountService.countAll(AccountLicenseTypes.SAAS.name());
			accounts = accountService.getAllPerPage(AccountLicenseTypes.SAAS.name(),   selectedPage, limit);
		}
		 
		for (Account account : accounts) {
			accountsData.add(buildAccountData(account));
		}
		return new ResponseEntity(new AccountDataList(total ,accountsData), HttpStatus.OK);
	}
	
	/**
	 * Translates each client criterion (field, operation, value) into a SearchCriteria holding an
	 * entity attribute name and an operation key, then runs a count and a page query with the
	 * whole list. Field and operation match case-insensitively. The first unsupported field or
	 * operation returns 400 before any query runs, so no partial result is produced.
	 */
	@ApiOperation("Search accounts ")
	@PostMapping(value = "/search", produces = "application/json")
	public ResponseEntity searchAccountsPerPage(@RequestParam(required = true) int page , @RequestParam(required = true) int limit, @RequestBody AccountSearchCriteriaDataList searchCriterias) throws IOException {
		int total = 0 ; 
		List<AccountData> accountsData = new ArrayList<AccountData>();
		int selectedPage = page - 1;  
		List<SearchCriteria> specs = new ArrayList<>();
		System.out.println("get account by search !");

			// An empty criteria list skips the loop and reaches both service calls with an empty
			// specs list.
			for(AccountSearchCriteriaData searchCriteria : searchCriterias.getSearchCriterias())   
		{
			String field = searchCriteria.getSearchField();
			String operation = searchCriteria.getSearchOperation();
			String value = searchCriteria.getSearchValue() ; 
			  // A null field or operation throws NullPointerException at toUpperCase, which this
			  // method does not catch.
			  switch (field.toUpperCase()) {
              case "NAME":  
                  switch (operation.toUpperCase()) {
                      case "EQUAL":
                    	  // NAME maps EQUAL and LIKE to the generic "equal" and "like" keys on the
                    	  // name attribute.
                    	  specs.add(new SearchCriteria("name", "equal", value));
                          break;
                      case "LIKE":
                    	  specs.add(new SearchCriteria("name", "like", value));
                          break;
                      default:
                          // The message keeps the client's own casing, because toUpperCase only
                          // feeds the switch: field "name" with operation "gt" yields
                          // INVALID_SEARCH_FIELD_OPERATION[name][gt].
                          return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_SEARCH_FIELD_OPERATION.name()+ "[" + field + "]["+operation+"]"), HttpStatus.BAD_REQUEST);
                  }
                  break;
             case "USERNAME": 
                  
                  switch (operation.toUpperCase()) {
                  case "EQUAL":
                	  // USERNAME uses its own operation keys, "equalUsername" and "likeUsername",
                	  // rather than the generic equal and like used for NAME.
                	  specs.add(new SearchCriteria("username", "equalUsername", value));
                      break;
                  case "LIKE":
                	  specs.add(new SearchCriteria("username", "likeUsername", value));
                      break;
                  default:
                      return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_SEARCH_FIELD_OPERATION.name()+ "[" + field + "]["+operation+"]"), HttpStatus.BAD_REQUEST);
              }
              break;
       	 case "START_DATE": 
                  
            switch (operation.toUpperCase()) {
            case "EQUAL":
          	  // An EQUAL on a date passes the raw string unparsed under the "likeDate" key; no
          	  // date parsing happens in this controller.
          	  specs.add(new SearchCriteria("startDate", "likeDate", value));
                break;
            case "BETWEEN":
            	// The value is split on commas and the array passed as is: "a,b" becomes two
            	// elements, and a value with no comma becomes one. The element count is not
            	// checked here.
            	specs.add(new SearchCriteria("startDate", "between", value.split(",")));
           	  
                break;
            default:
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_SEARCH_FIELD_OPERATION.name()+ "[" + field + "]["+operation+"]"), HttpStatus.BAD_REQUEST);
        }
        break;
        	case "END_DATE": 
                
	            switch (operation.toUpperCase()) {
	            case "EQUAL":
	          	  specs.add(new SearchCriteria("endDate", "likeDate", value));
	                break;
	            case "BETWEEN":
	            	specs.add(new SearchCriteria("endDate", "between", value.split(",")));
	           	  
	                break;
	            default:
	                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_SEARCH_FIELD_OPERATION.name()+ "[" + field + "]["+operation+"]"), HttpStatus.BAD_REQUEST);
	        }
	        break; 
          default:
              // An unknown field reports INVALID_SEARCH_FIELD with the field in brackets, for
              // example INVALID_SEARCH_FIELD[status].
              return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_SEARCH_FIELD.name()+ "[" + field + "]"), HttpStatus.BAD_REQUEST);

		}
		}
			// The same specs list drives both the count and the page query, so total describes the
			// filtered set.
			total = accountService.countAllByCriterias(AccountLicenseTypes.SAAS.name(),specs);
			 
			List<Account> accounts = accountService.getAllPerPageByCriterias(AccountLicenseTypes.SAAS.name(), selectedPage, limit,specs ); 
			   
			for (Account account : accounts) {
				accountsData.add(buildAccountData(account));
			}
			return new ResponseEntity(new AccountDataList(total ,accountsData), HttpStatus.OK);
		}
	
	
	/**
	 * getById does not filter by license type, so unlike the list endpoints this can return an
	 * account of any license.
	 */
	@ApiOperation("Get   Account  by id")
	@GetMapping(value = "/{id}", produces = "application/json")
	public ResponseEntity getAccountById(@PathVariable String id) throws IOException {
		Account account ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			 return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST); 
		}   
		return new ResponseEntity(buildAccountData(account), HttpStatus.OK);
	}
	 	
	

	/**
	 * Checks run in order: field validation, then name uniqueness, then language existence. The
	 * account is saved next, followed by its owner project role. The response carries only a
	 * message, not the new account's id.
	 */
	@ApiOperation("Add new account")
	@PostMapping(value = "", consumes = "application/json")
	public ResponseEntity addNewAccount(@RequestBody AccountData accountData)   throws InvalidKeyException,
	NumberFormatException, UnsupportedEncodingException, NoSuchAlgorithmException {  
		if(!checkAccountDataFields(accountData)) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST); 
		if(accountService.getByName(accountData.getName())!=null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NAME_USED.name()), HttpStatus.BAD_REQUEST);  
		if(languageService.getByCode(accountData.getLanguage()) == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_LANGUAGE.name()), HttpStatus.BAD_REQUEST);  
		
	    // Language code "EN" in any case gives locale "en-ca"; every other accepted code, such as
	    // "fr", gives "fr".
	    String localeName = (accountData.getLanguage().equalsIgnoreCase("EN"))?"en-ca":"fr";
		// Annual and monthly prices arrive as strings and are parsed here. A non-numeric price
		// throws NumberFormatException and a null one NullPointerException, so neither becomes a
		// 400 response. The language is looked up a second time for the entity, and the account is
		// always created with SaaS license and MONTHLY periodicity.
		Account createdAccount = accountService.saveNew(new Account(accountData.getName(),  accountData.getTimezone(), localeName, accountData.getStartDate(), accountData.getEndDate(), 
				accountData.getMaxProjectsNumber(),  accountData.getMaxUsersNumber(), accountData.getMaxTopicsNumber(),accountData.getDisplayLastUsedProject(), notificationPollingFrequency, 
				accountData.getAttachmentLimit(), languageService.getByCode(accountData.getLanguage()), Double.parseDouble(accountData.getAnnualPrice()), Double.parseDouble(accountData.getMonthlyPrice()), 0.0
				,"",BillingPeriodicity.MONTHLY.name(), null, AccountLicenseTypes.SAAS.name(), true  )
				,AccountLicenseTypes.SAAS.name(), "");
		
			
		// create account admin role with PROJECT_OWNER privilege 	
		 	List<UserProjectPrivilege> creatorPrivileges = Arrays.asList(new UserProjectPrivilege[] {
					projectPrivilegeService.getPrivilegeByName("USER_PROJECT_OWNER"), });
		 
		 	// Runs after saveNew so the role is tied to the persisted account that saveNew
		 	// returned.
		 	createProjectRole("ROLE_OWNER", creatorPrivileges, createdAccount);
		 
			
			
		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_ADDED.name()), HttpStatus.CREATED);

	}
	
	
	
	
	/**
	 * Lists every linked category as id/name pairs, including one named SPRINT, which
	 * buildAccountData leaves out of its topic counts.
	 */
	@ApiOperation("Get   Account Topic Categories by id")
	@GetMapping(value = "/{id}/topic-category", produces = "application/json")
	public ResponseEntity getTopicCategoriesByAccountId(@PathVariable String id) {
		Account account ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}   
		List<AccountTopicCategoryData> returnedList = new ArrayList<AccountTopicCategoryData>();
		 account.getTopicCategories().stream().forEach(item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	
	 
	@ApiOperation("Add topic category to account")
	@PostMapping(value = "{id}/topic-category", consumes = "application/json")
	public ResponseEntity addTopicCategoryToAccount(@PathVariable String id, @RequestBody AccountTopicCategoryData accountTopicCategoryData) {
		/* Data Validations */
		 // if empty topic category id 
		   if(QacoverageUtils.isNullOrEmpty(accountTopicCategoryData.getTopicCategoryId())) 
		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);	 
		// if invalid account or topic category id 
		Account account ;
		// Both UUID parses share one try, so a malformed category id also yields 400 INVALID_DATA.
		// The account is looked up first, so an unknown account gives 404 before the category id
		// is even parsed.
		TopicCategory topicCategory ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		topicCategory = topicCategoryService.getTopicCategoryById(UUID.fromString(accountTopicCategoryData.getTopicCategoryId()));
		if(topicCategory == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}  
		
		 
		
		/* end of Data Validations */
		 
		
		 
			if( account.getTopicCategories().stream().filter(u -> u.getId().equals(topicCategory.getId())).count() > 0 ) 
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_ALREADY_ADDED.name()), HttpStatus.UNAUTHORIZED);  		 
				
			 
			// add topic category
				 account.addTopicCategories(topicCategory);
				 // The link is added on the entity and persisted by saving the account; nothing is
				 // written for the category itself.
				 accountService.save(account);
			 
			
		 
		// Success answers 201 with the linked category's id and name. A category already linked,
		// matched by id, answers 401 ACCOUNT_TOPIC_CATEGORY_ALREADY_ADDED instead.
		return new ResponseEntity(new AccountTopicCategoryData(topicCategory.getId().toString(),  topicCategory.getName()), HttpStatus.CREATED);
	}
	

		
	@ApiOperation("Remove topic category from account")
	@DeleteMapping("/{id}/topic-category")
	public ResponseEntity removeTopicCategoryToAccount(@PathVariable String id ,@ApiParam(required = true) @RequestParam String topicCategoryId) {
		// if invalid account id 
		Account account ;
		// Same lookup order as the add endpoint: the account is checked before the category id is
		// parsed.
		TopicCategory topicCategory ; 
		try {
		    account = accountService.getById(UUID.fromString(id));
	    	if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  	
		    topicCategory = topicCategoryService.getTopicCategoryById(UUID.fromString(topicCategoryId));
		   if(topicCategory == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.TOPIC_CATEGORY_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  	
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}  
		
		 	// Re-parsing topicCategoryId cannot throw here, because the same string already parsed
		 	// inside the try.
		 	if( account.getTopicCategories().stream().filter(u -> u.getId().equals(UUID.fromString(topicCategoryId))).count() == 0  ) 
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_NOT_FOUND.name()), HttpStatus.NOT_FOUND); 
		 	
		 	//check if account topic category is used 
		 	if( !topicTypeService.getAllByAccountAndTopicCategoryName(account.getName(), topicCategory.getName()).isEmpty() ) 
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_USED.name()), HttpStatus.UNAUTHORIZED); 
				 
			    // remove topic category 
			 	account.removeTopicCategories(topicCategory);
				// Reached only when the category is linked and no topic type uses it.
				accountService.save(account);
		 	    
			 	return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_TOPIC_CATEGORY_REMOVED.name()), HttpStatus.OK);

	}
	 
	
	@ApiOperation("Get available topic categories to add to account ")
	@GetMapping(value = "/{id}/available-topic-categories", produces = "application/json")
	public ResponseEntity getAvailableTopicCategoriesForAccountById (@PathVariable String id) {
		Account account ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}   
		
		// Passes the ids of the account's current categories, so the result holds the categories
		// not yet linked, ready for the add endpoint.
		List<TopicCategory> topicCategories = topicCategoryService.getTopicCategoriesNotIn(account.getTopicCategories().stream().map(AbstractEntity::getId).collect(Collectors.toList())); 
		List<AccountTopicCategoryData> returnedList = new ArrayList<AccountTopicCategoryData>();
		topicCategories.stream().forEach(item -> returnedList.add(new AccountTopicCategoryData(item.getId().toString(), item.getName())));   

		   
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	
	@ApiOperation("Get available features to add to account ")
	@GetMapping(value = "/{id}/available-features", produces = "application/json")
	public ResponseEntity getAvailableFeaturesForAccountById (@PathVariable String id) {
		Account account ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}   
		
		// Same approach as for categories: the ids of the features already linked are excluded
		// through featureService.
		List<Feature> features = featureService.getFeaturesNotIn(account.getAccountFeatures().stream().map(AbstractEntity::getId).collect(Collectors.toList())); 
		List<AccountFeatureData> returnedList = new ArrayList<AccountFeatureData>();
		features.stream().forEach(item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));   

		   
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	
	

	/**
	 * Mirrors addTopicCategoryToAccount. An empty feature id gives 400, an unknown account or
	 * feature gives 404, a feature already linked gives 401, and success answers 201 with the
	 * feature's id and name. The not-found message comes from the account package messages enum.
	 */
	@ApiOperation("Add feature to account")
	@PostMapping(value = "{id}/feature", consumes = "application/json")
	public ResponseEntity addFeatureToAccount(@PathVariable String id, @RequestBody AccountFeatureData accountFeatureData) {
		/* Data Validations */
		 // if empty feature id 
		   if(QacoverageUtils.isNullOrEmpty(accountFeatureData.getFeatureId())) 
		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);	 
		// if invalid account or feature id 
		Account account ;
		Feature feature ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		feature = featureService.getById(UUID.fromString(accountFeatureData.getFeatureId()));
		if(feature == null) return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}  
		
		/* end of Data Validations */
		 
			if( account.getAccountFeatures().stream().filter(u -> u.getId().equals(feature.getId())).count() > 0 ) 
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_ALREADY_ADDED.name()), HttpStatus.UNAUTHORIZED);  		 			
			// add feature
				 account.addFeature(feature);
				 // Persists the new link by saving the account.
				 accountService.save(account);
			 
		return new ResponseEntity(new AccountFeatureData(feature.getId().toString(),  feature.getName()), HttpStatus.CREATED);
	}
	
	
	@ApiOperation("Remove feature from account")
	@DeleteMapping("/{id}/feature")
	public ResponseEntity removeFeatureFromAccount(@PathVariable String id ,@ApiParam(required = true) @RequestParam String featureId) {
		// if invalid account id 
		Account account ;
		Feature feature ; 
		try {
		    account = accountService.getById(UUID.fromString(id));
	    	if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  	
		    feature = featureService.getById(UUID.fromString(featureId));
		      if(feature == null) return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.FEATURE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  	
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}  
		
		 	// Membership is tested by id; an unlinked feature answers 404
		 	// ACCOUNT_FEATURE_NOT_FOUND.
		 	if( account.getAccountFeatures().stream().filter(u -> u.getId().equals(feature.getId())).count() == 0  ) 
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_NOT_FOUND.name()), HttpStatus.NOT_FOUND); 
		 	
		 	//check if feature is used in an user role  
		 	for( UserRole userRole : account.getUserRoles() ) {
		 		// Each privilege string is turned into a UserAccountPrivileges constant, and its
		 		// package-feature list is searched for this feature's name. valueOf throws
		 		// IllegalArgumentException for a string naming no constant; this happens outside
		 		// the try, so it propagates instead of becoming a 400. The first matching role
		 		// ends the loop with 401.
		 		if( userRole.getAccountPrivilegesStr().stream().anyMatch( priv -> UserAccountPrivileges.valueOf(priv).getAccountPackageFeature().contains(feature.getName()))) 
		 			return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_USED_IN_USER_ROLE.name()), HttpStatus.UNAUTHORIZED); 
		 	}
        
			    // remove feature 
			    account.removeFeature(feature);
				// Reached only when no role references the feature.
				accountService.save(account);
		 	    
			 	return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_FEATURE_REMOVED.name()), HttpStatus.OK);

	}
	
	
	
	/**
	 * Returns the linked features as id/name pairs, in the order the account's collection yields
	 * them.
	 */
	@ApiOperation("Get   Account features by id")
	@GetMapping(value = "/{id}/feature", produces = "application/json")
	public ResponseEntity getFeaturesByAccountId(@PathVariable String id) {
		Account account ; 
		try {
		account = accountService.getById(UUID.fromString(id));
		if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}   
		List<AccountFeatureData> returnedList = new ArrayList<AccountFeatureData>();
		 account.getAccountFeatures().stream().forEach(item -> returnedList.add(new AccountFeatureData(item.getId().toString(), item.getName())));
		return new ResponseEntity(returnedList, HttpStatus.OK);
	}
	

	/**
	 * Applies a partial update whose target id comes from the body. Every check runs before
	 * patchAccount saves anything. Limits cannot drop below current use: with 5 active users,
	 * maxUsersNumber 3 gives 401 MAX_USERS_CANNOT_DECREASE. A 0 there also fails while any user is
	 * active, and it passes with none, though patchAccount then ignores the 0. An attachment limit
	 * below the stored used size gives 401 ATTACHMENT_LIMIT_CAANNOT_DECREASE.
	 */
	@ApiOperation("Update account")
	@PatchMapping(value = "", consumes = "application/json")
	public ResponseEntity updateAccount(@RequestBody AccountData accountData) throws IOException {
		 // if invalid account id 
		Account account ; 
		try {
			// A null id in the body is not caught as IllegalArgumentException by this try.
			account = accountService.getById(UUID.fromString(accountData.getId()));
			if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);	  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}  
		
		//check if account is default account 
		if(account.getName().equalsIgnoreCase(defaultAccountName)) {
			// The default account is refused before any field is examined, whatever the body
			// contains.
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_CANNOT_BE_UPDATED.name()), HttpStatus.UNAUTHORIZED);	 
		}
		 	 
		
		 //if account name is used before 
		 Account existingAccount = accountService.getByName(accountData.getName());
		 // isEqualTo lets an account keep its own name, while a name held by a different account
		 // gives 400.
		 if( existingAccount != null && !existingAccount.isEqualTo(account) )
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NAME_USED.name()), HttpStatus.BAD_REQUEST);

		 //if start date is after end date 
		 if(accountData.getStartDate() != null && accountData.getEndDate()!= null  && accountData.getStartDate().after(accountData.getEndDate()) )
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);	  

		
		  // When only one date is sent, it is checked against the other stored date, if any.
		  // This keeps a one-date patch from making start fall after end.
		  if(accountData.getStartDate() != null && accountData.getEndDate() == null && account.getEndDate() != null && accountData.getStartDate().after(account.getEndDate()) )
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_START_DATE.name()), HttpStatus.BAD_REQUEST);	  

		  // The name format is checked only when a name is supplied; an absent name leaves the
		  // stored one untouched.
		  if( !QacoverageUtils.isNullOrEmpty(accountData.getName()) && !QacoverageUtils.isValidAccountName(accountData.getName()) )
			 	 return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_ACCOUNT_NAME.name()), HttpStatus.BAD_REQUEST);	  

		  // Mirrors the start-date case above: an end date sent alone is checked against the
		  // stored start date. A stored start later than the new end gives
		  // ACCOUNT_INVALID_END_DATE. When both dates are sent, only the pair is compared, not the
		  // stored values.
		  if( accountData.getEndDate() != null && accountData.getStartDate() == null && account.getStartDate() != null && account.getStartDate().after(accountData.getEndDate()))
			 	 return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_INVALID_END_DATE.name()), HttpStatus.BAD_REQUEST);	  

		  // if max users number is less than existing users number
		  if( ( accountData.getMaxUsersNumber() != null  && account.getActiveUsers().size() > accountData.getMaxUsersNumber() ) )
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.MAX_USERS_CANNOT_DECREASE.name()), HttpStatus.UNAUTHORIZED);	  

		  // max projects number cannot go below existing projects number; 0 skips this check  
		  if(   accountData.getMaxProjectsNumber() != null && accountData.getMaxProjectsNumber() != 0  && account.getProjects().size() > accountData.getMaxProjectsNumber() )
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.MAX_PROJECTS_CANNOT_DECREASE.name()), HttpStatus.UNAUTHORIZED);	  
		  
		  //  attachment limit cannot go below the size already used 
		  if( accountData.getAttachmentLimit() != null && accountData.getAttachmentLimit() < account.getActualAttachmentSizeMb() )
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ATTACHMENT_LIMIT_CAANNOT_DECREASE.name()), HttpStatus.UNAUTHORIZED);	  

		  
		  // Patch Account entity 
		  patchAccount(account, accountData);  

		  	 // Reached only after patchAccount has saved the entity.
		  	 return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_UPDATED.name()), HttpStatus.OK);
		
	}
	
	
	/**
	 * ids is a comma-separated list handled in order, each account fully deleted before the next.
	 * The first failure returns at once, so for "a,b,c" with b unknown, a stays deleted, the
	 * answer is 404, and c is never touched. Database integrity, IO and Stripe exceptions all
	 * answer 401 ACCOUNT_USED.
	 */
	@ApiOperation(value = "Delete Accounts by Ids", notes= "")
	@DeleteMapping("")
	public ResponseEntity deleteAccountById(@RequestParam(required = true) String ids ) {
		// separate ids with , 
		for(String id : ids.split(",")) {
		try {
			Account account  = accountService.getById(UUID.fromString(id));
			 if(account == null) return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			 if(account.getName().equalsIgnoreCase(defaultAccountName))
				 return  new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_CANNOT_BE_DELETED.name()), HttpStatus.UNAUTHORIZED); 
			 
			 // Dependent dashboards, sprints, topics and folders go first, while the account row
			 // still exists.
			 prepareToDelete(account);
		   // The account is fetched again by id after prepareToDelete, and that fresh instance is
		   // the one passed to delete.
		   accountService.delete(accountService.getById(UUID.fromString(id) ));   
			 // The attachments folder is removed after the database rows. IOException from it is
			 // swallowed inside deleteAttachmentsFolder, so the request succeeds even if the folder
			 // is left behind.
			 deleteAttachmentsFolder(account);
		   
		  
		}catch(IllegalArgumentException exception) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);  
		}catch(DataIntegrityViolationException e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()), HttpStatus.UNAUTHORIZED);  
		}
		catch (IOException e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()), HttpStatus.UNAUTHORIZED);  
		} catch (StripeException e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_USED.name()), HttpStatus.UNAUTHORIZED);  
		}
		}
		return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_DELETED.name()),  HttpStatus.OK);
	}
	
	/**
	 * Reads all four lists before deleting anything. It then deletes dashboards, sprints, topics
	 * and topic folders in that order, one service call per item. Dashboards are found by account
	 * name and the rest by the account entity.
	 */
	private void prepareToDelete(Account account) throws IOException {
		
		 List<Dashboard> dashboards = dashboardService.getAllByAccountNameAndUser(account.getName());
		 List<Topic> topics = topicService.getAllInAccount(account);
		 List<TopicFolder> topicFolders = topicFolderService.getAllInAccount(account);
		 List<Sprint> sprints = sprintService.getAllInAccount(account);
		 
		 for(Dashboard dashboard : dashboards) {
			 dashboardService.deleteDashboard(dashboard);
		 }
		 
		 for(Sprint sprint : sprints) {
			 sprintService.delete(sprint);
		 }
		 
		 for(Topic topic : topics) {
			 // Each topic's category name travels with the delete call, so a topic must have a
			 // category at this point or getTopicCategory().getName() throws.
			 topicService.delete(topic, topic.getTopicCategory().getName());
		 }
		 for(TopicFolder topicFolder : topicFolders) {
			 topicFolderService.delete(topicFolder);
		 }
		 
	}

	/**
	 * Copies only the supplied fields and saves once at the end. Some fields treat 0 as "not sent"
	 * (max users, displayLastUsedProject, monthly price); max projects, max topics and attachment
	 * limit accept 0 as a real value.
	 */
	private void patchAccount(Account account, AccountData accountData) {
		 if(!QacoverageUtils.isNullOrEmpty(accountData.getName())) account.setName(accountData.getName());
		 if(!QacoverageUtils.isNullOrEmpty(accountData.getLocaleName())) account.setLocaleName(accountData.getLocaleName());
		 if(accountData.getTimezone()!= null && !QacoverageUtils.isNullOrEmpty(accountData.getTimezone())) account.setTimezone(accountData.getTimezone());
		 if(accountData.getStartDate() != null && !accountData.getStartDate().toString().isBlank() ) account.setStartDate(accountData.getStartDate());
		 if(accountData.getEndDate() != null  && !accountData.getEndDate().toString().isBlank() ) account.setEndDate(accountData.getEndDate());
		 if(accountData.getMaxProjectsNumber() != null  ) account.setMaxProjectsNumber(accountData.getMaxProjectsNumber());
		 if(accountData.getMaxUsersNumber() != null &&  accountData.getMaxUsersNumber() != 0 ) account.setMaxUsersNumber(accountData.getMaxUsersNumber());
		 if(accountData.getMaxTopicsNumber() != null ) account.setMaxTopicsNumber(accountData.getMaxTopicsNumber());
		 if(accountData.getDisplayLastUsedProject() != null  && accountData.getDisplayLastUsedProject() != 0) account.setDisplayLastUsedProject(accountData.getDisplayLastUsedProject());
		 // A monthly price parsing to 0.0, such as "0" or "0.00", is skipped; a non-numeric string
		 // throws NumberFormatException out of updateAccount.
		 if(accountData.getMonthlyPrice()!= null  && Double.parseDouble(accountData.getMonthlyPrice()) != 0.0) {
			 account.setMonthlyPrice(Double.parseDouble(accountData.getMonthlyPrice()));
			 // Annual price = 12 × monthly × (1 − discount/100), using the discount already
			 // stored. For example, monthly 10 with discount 0 gives 120.
			 account.setAnnualPrice((12 *Double.parseDouble(accountData.getMonthlyPrice())) * (1 - account.getPriceAnnualDiscount()/100));
		 }
		 if(accountData.getAttachmentLimit() != null ) account.setAttachmentLimitMb(accountData.getAttachmentLimit());
		 // A discount of 100 is ignored, which keeps the formula from producing an annual price of
		 // 0. This block runs after the monthly one, so when both are sent the annual price ends
		 // up computed from the new monthly price and the new discount.
		 if(accountData.getAnnualDiscount() != null && accountData.getAnnualDiscount() != 100 ) {
			 account.setPriceAnnualDiscount(accountData.getAnnualDiscount());
			 account.setAnnualPrice((12 *account.getMonthlyPrice()) * (1 - account.getPriceAnnualDiscount()/100));
		 }
			     accountService.save(account);
		
	}

	/**
	 * Returns false when the name is missing or fails isValidAccountName, the timezone is missing,
	 * max projects or max users equals 0, or the attachment limit is null. It also returns false
	 * when start falls after end. The == 0 tests unbox, so a null max projects or max users throws
	 * NullPointerException instead of returning false.
	 */
	private boolean checkAccountDataFields(AccountData accountData) {
		if (QacoverageUtils.isNullOrEmpty(accountData.getName()) || !QacoverageUtils.isValidAccountName(accountData.getName()) ||
				QacoverageUtils.isNullOrEmpty(accountData.getTimezone())|| 
				(accountData.getMaxProjectsNumber() == 0 || accountData.getMaxUsersNumber() == 0 ) ||
				(accountData.getAttachmentLimit()  == null) ||
			   (accountData.getStartDate() != null && accountData.getStartDate().toString().isBlank()) ||
			   (accountData.getEndDate() != null && accountData.getEndDate().toString().isBlank())){
			return false;
		}

		// Only a strictly later start fails; equal start and end dates pass.
		if (accountData.getStartDate() != null && accountData.getEndDate() != null
				&& accountData.getStartDate().after(accountData.getEndDate())) {
			return false;
		}
		return true;
	}


	/**
	 * Builds the response DTO for one account. The used attachment size is rounded to two decimals
	 * with HALF_UP, so 3.14159 becomes 3.14 and 0.126 becomes 0.13. Creation time is formatted as
	 * "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone. Users and projects are reported both
	 * as current counts and as maxima.
	 */
	private AccountData buildAccountData(Account account) throws IOException {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		double actualAttachmentSize = account.getActualAttachmentSizeMb();
		BigDecimal actualAttachmentSizeBD = new BigDecimal(actualAttachmentSize);
		actualAttachmentSize =  actualAttachmentSizeBD.setScale(2, RoundingMode.HALF_UP).doubleValue();
		
		// Holds one single-entry map per category, name to topic count, for example [{"BUG": 4},
		// {"STORY": 0}]. The list keeps the order the account's categories iterate in.
		List<LinkedHashMap<String,Integer>> topicsNb = new ArrayList<>(); 
		   if(account.getTopicCategories() != null) {
			   for(TopicCategory cat :  account.getTopicCategories()) {
				   // A category named SPRINT, in any case, is left out of the counts.
				   if(!cat.getName().equalsIgnoreCase("SPRINT")) {
				     LinkedHashMap<String ,Integer> item = new LinkedHashMap<>();
				     int count = topicService.countAllByAccountAndTopicCategory( account, cat);
				     item.put(cat.getName(), count); 
				     topicsNb.add( item );
				}
			}
			   

		   }else
			   topicsNb = null;
		
		return new AccountData(account.getId().toString(), account.getName(), account.getAnnualPrice() , account.getMonthlyPrice(), account.getPriceAnnualDiscount()
				, account.getStartDate(),
				account.getEndDate(), account.getTimezone(), account.getLocaleName(), account.getLanguage().getCode(), account.getActiveUsers().size() ,
				account.getMaxUsersNumber(),account.getProjects().size(), account.getMaxProjectsNumber(), account.getMaxTopicsNumber() ,
				account.getAttachmentLimitMb(), actualAttachmentSize , account.getDisplayLastUsedProject(), account.getNotificationPollingFrequency(),
				dateFormatter.format(account.getCreatedAt()) , account.getLicenseType(), topicsNb);
	}

	
	/**
	 * Builds and saves a project role bound to the given account with the given privileges,
	 * returning the saved role from the service.
	 */
	private UserProjectRole createProjectRole(String name, List<UserProjectPrivilege> privileges, Account adminAccount) {
		  
		 return userProjectRoleService.save(new UserProjectRole(name, adminAccount,privileges));
		 
	 }
	
	
	/**
	 * The folder path is the ftp_folder_path parameter of the default account, followed by
	 * "/attachments/" and this account's id; a value of "/data" gives "/data/attachments/<account
	 * id>". Only IOException is caught here, so any other exception still reaches
	 * deleteAccountById.
	 */
	private void deleteAttachmentsFolder(Account account) {
		try {
			mediaService.deleteDirectoryOnFTP(
					systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + account.getId().toString()
					);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		 
	}
	
	
	
}
