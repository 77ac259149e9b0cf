/*
 * Serves the /topic-type REST endpoints: listing, reading, creating, editing and deleting topic
 * types, and grouping them by topic category or by topic screen. Each handler loads the connected
 * user and the target account, project or topic type. When
 * QacoverageUtils.checkUserAccountValidity returns a non-null response, the handler returns it
 * unchanged; only otherwise do the services run. Reads go through buildTopicTypeData, which builds
 * avatar URLs from system parameters of the default account and formats dates in the user's
 * account timezone. Topic category names are compared in plain form or in
 * LicenseValuesCryptor.sha1Encode form keyed by the original machine id, depending on the
 * configured license type.
 */
package com.ralvetro.qacoverage.rest.topic.type;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicTypeCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeByCategoryData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeByTopicScreenDataList;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeByTopicScreenDataListItem;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeCategoryData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeDataList;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no request state of its own; every field is a Spring-injected collaborator or
 * configuration value shared by all requests.
 */
@RestController
@RequestMapping("/topic-type")
@CrossOrigin("*")
@Api(value = "/topic-type")
public class TopicTypeController {

    @Autowired
    private UserService userService;

    /**
     * Used only to look up the "ftp_host_url" and "ftp_folder_path" system parameters, so avatar
     * URLs are built from the default account's settings whatever account the request targets.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private AccountService accountService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private AvatarService avatarService;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private TopicCategoryService topicCategoryService;

    @Autowired
    private TopicFolderService topicFolderService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private TopicService topicService ;

    @Autowired
    private TopicTypeScreenService topicTypeScreenService ;
    
    @Autowired
    private ProjectMenuSchemaService menuService ;
    
    
    /**
     * Returns one page of the account's topic types plus the total count, so the client can
     * compute the number of pages. Example: page=3, limit=10 asks the service for index 2 of
     * 10-item pages.
     */
    @ApiOperation(value = "Get All topic types by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value="/account/{accountName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getAllTopicTypesByAccountPerPage(@RequestParam(required=true) int page, @RequestParam(required=true) int limit,
    		@RequestParam(required=false) String search, @PathVariable String accountName ) {
    	
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	// the page always starts with zero
    	int selectedPage =page -1 ;
    	int total = 0 ;
    	
    	// A null result means the user may act on this account; any other value is an error
    	// response that is returned as is. The account is looked up by name here and again inside
    	// the service calls.
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
    	if (userAccountValidity !=null)
    		return userAccountValidity ;
    	
		List<TopicType> topicTypes;
		
		// With a non-empty search, both the page and the total come from the keyword queries, so
		// the total counts only matching types rather than every type of the account.
		if (!QacoverageUtils.isNullOrEmpty(search))
		{
			topicTypes =  topicTypeService.getAllPerPageByAccountAndKeyword(selectedPage, limit, search, connectedUser, accountName)  ;
			total = topicTypeService.countAllByKeywordAndAccount( search,  connectedUser, accountName) ;
		}
		else
		{
			topicTypes = topicTypeService.getAllPerPageByAccount(selectedPage, limit, connectedUser, accountName)  ;
			total = topicTypeService.countAllByAccount(connectedUser, accountName) ;
		}
		
		List<TopicTypeData> topicTypesData = new ArrayList<>() ;
    	
		for (TopicType topicType : topicTypes)    			
				topicTypesData.add(buildTopicTypeData(topicType, connectedUser));
			
    	// total is the full count across all pages, while topicTypesData holds at most limit items
    	// for the requested page.
    	return new ResponseEntity(new TopicTypeDataList(total , topicTypesData ) , HttpStatus.OK) ;
    }
    
    /**
     * Unpaged version of the listing. It returns a bare JSON array with no total, and the
     * connected user is only needed for the timezone used in date formatting.
     */
    @ApiOperation(value = "Get All topic types by account ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value="/account/{accountName}/all", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getAllTopicTypesByAccount(@PathVariable String accountName ) {
    	
    	
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
    	if (userAccountValidity !=null)
    		return userAccountValidity ;
    	
		List<TopicType> topicTypes = topicTypeService.getAllByAccount(accountName)  ;
		List<TopicTypeData> topicTypesData = new ArrayList<>() ;
    	
		for (TopicType topicType : topicTypes)    			
				topicTypesData.add(buildTopicTypeData(topicType, connectedUser));
			
    	return new ResponseEntity(topicTypesData , HttpStatus.OK) ;
    }
    
    
    /**
     * Returns the topic types that appear in the project's menu schema, leaving out the test-run
     * category, grouped by topic category through buildTopicTypesByCategoryData.
     */
    @ApiOperation(value = "Get All topic types by project ")
    @GetMapping(value="/project/{projectId}/all", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getAllTopicTypesByProject(@PathVariable String projectId ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    	
    	
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	Project project ;
    	// A malformed projectId makes UUID.fromString throw IllegalArgumentException, which
    	// becomes a 400 INVALID_DATA. An unknown id gives a 404, and only a found project has its
    	// account checked.
    	try
    	{
    		project = projectService.get(UUID.fromString(projectId)) ;
    		if (project == null)
    			return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND) ;
    	
			    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
			    	if (userAccountValidity !=null)
			    		return userAccountValidity ;
    	}
    	catch(IllegalArgumentException exception)
    	{
    		 return new ResponseEntity(new MessageResponseData (ProjectControllerResponseMessages.INVALID_DATA.name()) , HttpStatus.BAD_REQUEST)  ;
    	}
    	// Builds the test-run category name in the form stored for this license: the plain enum
    	// name under SAAS, and the machine-keyed encoding under any other license type.
    	String trCat =licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? TopicCategories.TEST_RUN.name() : 
    		LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId()) ;
    	// Walks menu category screens to their TopicTypeScreen and then to the TopicType. The
    	// stream does not remove duplicates, so a topic type referenced by several screens is
    	// listed once per screen. The case-insensitive comparison drops every type whose topic
    	// category is test-run.
    	List<TopicType> topicTypes = project.getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream().map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).
    			map(TopicTypeScreen::getTopicType).filter(topicType -> !topicType.getTopicCategory().getName().equalsIgnoreCase(trCat)).collect(Collectors.toList()) ;
    	
    	    	
    	return new ResponseEntity(buildTopicTypesByCategoryData(topicTypes, connectedUser) , HttpStatus.OK) ;
    }
    
    /**
     * The id is parsed and the entity loaded before the account check, so an unknown id gives 404
     * and a malformed one gives 400 no matter which account the caller belongs to.
     */
    @ApiOperation(value = "Get topic type by id" )
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getTopicTypeById(@PathVariable String id){
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	TopicType topicType ;
    	try
    	{
    		topicType = topicTypeService.get(UUID.fromString(id)) ;
    		if (topicType == null)
    			return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND) ;
    	}
    	catch(IllegalArgumentException exception)
    	{
    		 return new ResponseEntity(new MessageResponseData (TopicTypeControllerResponseMessages.INVALID_DATA.name()) , HttpStatus.BAD_REQUEST)  ;
    	}
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicType.getAccount());
    	if (userAccountValidity !=null)
    		return userAccountValidity ;
    	
    	return new ResponseEntity(buildTopicTypeData(topicType, connectedUser) , HttpStatus.OK) ;
    }
    
    /**
     * Lists the names of every topic type category linked to one of the account's topic
     * categories. No paging is applied; the whole list is returned as name-only DTOs.
     */
    @ApiOperation(value = "Get   topic type categories by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value="/category/account/{accountName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getTopicTypeCategoryByAccount(@PathVariable String accountName)
    {
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	Account account =accountService.getByName(accountName) ;
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
    	if (userAccountValidity !=null)
    		return userAccountValidity ;
    	
    	// Collects the ids of the account's topic categories so that the service can fetch every
    	// topic type category attached to any of them in a single call.
    	List<TopicTypeCategory> topicTypeCategories =topicTypeService.getTopicTypeCategoryByTopicCategoryIn(account.getTopicCategories().stream().map(AbstractEntity::getId).collect(Collectors.toList()));
    	List<TopicTypeCategoryData> returnedList =new ArrayList<>() ;
    			
    	topicTypeCategories.stream().forEach(item -> returnedList.add(new TopicTypeCategoryData(item.getName())));
    	
    	return new ResponseEntity(returnedList, HttpStatus.OK);
    }
    
    /**
     * Creates a topic type. The account name, avatar key, category and name must all be non-empty,
     * while the description is optional. Checks run in order: account access, name uniqueness
     * within the account, a valid category, the account owning the matching topic category, and an
     * avatar of type TOPIC_TYPE. Saving happens only after every check passes.
     */
    @ApiOperation(value= "Add topic type ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity addTopicType(@RequestBody TopicTypeData topicTypeData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException{

    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getAccountName()) && !QacoverageUtils.isNullOrEmpty(topicTypeData.getAvatarKey())
    			&& !QacoverageUtils.isNullOrEmpty(topicTypeData.getCategory()) 
    			&& !QacoverageUtils.isNullOrEmpty(topicTypeData.getName()))
    	{
        	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(topicTypeData.getAccountName()));
        	if (userAccountValidity !=null)
        		return userAccountValidity ;
        	
        	// The name must be unused within the target account only; the same name in another
        	// account does not block creation.
        	if (topicTypeService.getTypeByNameAndAccount(topicTypeData.getName(), topicTypeData.getAccountName()) !=null)
        		return new ResponseEntity (new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NAME_USED.name()), HttpStatus.BAD_REQUEST) ;
        
        	// The category is matched case-insensitively against the TopicTypeCategories constants
        	// by uppercasing it first, so "x" is accepted exactly when a constant named "X"
        	// exists.
        	if (!EnumUtils.isValidEnum(TopicTypeCategories.class, topicTypeData.getCategory().toUpperCase()))
        		return new ResponseEntity (new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST) ;
        	
        	// Maps the topic type category to its parent topic category name. Under ON_PREMISE
        	// that name is encoded so it can be compared with the form the account stores.
        	String topicCategory =TopicTypeCategories.valueOf(topicTypeData.getCategory().toUpperCase()).getTopicCategoryName() ;
        	if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
        		topicCategory =LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId()) ;
        	// The account must hold the parent topic category; if it does not, the request is
        	// refused with 401 even though the category name itself is valid.
        	if (!accountService.getByName(topicTypeData.getAccountName()).topicCategoriesContains(topicCategory))
        		return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.UNAUTHORIZED);
        	
        	if (avatarService.getByKeyAndType(topicTypeData.getAvatarKey(), AvatarTypes.TOPIC_TYPE) == null)
        		return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.AVATAR_NOT_FOUND.name()), HttpStatus.BAD_REQUEST) ;
        	
        	// saveTopicType looks up the account and avatar again by name and key, and relies on
        	// the checks above having already confirmed that both exist.
        	saveTopicType(topicTypeData) ;
        	
        	return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_ADDED.name()), HttpStatus.CREATED) ;
    	}
    	else
    		return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST) ;
    	
    }
    
    
    /**
     * Deletes each id from a comma-separated list in order, deleting each one as soon as it passes
     * its checks. The first invalid, missing, foreign or still-used id returns at once, by which
     * point ids earlier in the list have already been passed to delete.
     */
    @ApiOperation(value = "delete topic type(s) ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteTopicType(@RequestParam(required=true) String ids){

    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	// No trimming is done. "a, b" yields " b", which UUID.fromString rejects with
    	// IllegalArgumentException and so a 400. An empty ids string yields [""] and fails the
    	// same way.
    	String[] idsArray = ids.split(",") ;
    		for(String id: idsArray)
    		{
    			try
    			{
    				TopicType topicType = topicTypeService.get(UUID.fromString(id)) ;
    				if (topicType == null)
    					return new ResponseEntity (new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND) ;
    				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicType.getAccount());
    				if (userAccountValidity !=null)
    					return userAccountValidity ;
    				
    				// A topic type still linked to topic screens is refused before delete is
    				// attempted. Any other reference that makes the delete violate database
    				// integrity is reported with the same TOPIC_TYPE_USED message by the catch
    				// below.
    				if (!topicType.getTopicScreens().isEmpty())
    					return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_USED.name()), HttpStatus.UNAUTHORIZED) ;
    				topicTypeService.delete(topicType);
    			}
    			catch(IllegalArgumentException e)
    			{
    				return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
    			}
                catch (DataIntegrityViolationException e) {
                    return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_USED.name()), HttpStatus.UNAUTHORIZED);
                }
    		}
    		return new ResponseEntity (new MessageResponseData (TopicTypeControllerResponseMessages.TOPIC_TYPE_DELETED.name()), HttpStatus.OK) ;
    }
    
    
    /**
     * Partial update: only non-empty fields in the body are applied, and the id is required.
     * Validation runs in order (id format, existence, account access, name clash, category,
     * avatar) before patchTopicType writes anything.
     */
    @ApiOperation(value = "Edit topic type ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity editTopicType(@RequestBody TopicTypeData topicTypeData){

    	
    	User connectedUser =userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	TopicType topicType ;
    	try
    	{
    		topicType = topicTypeService.get(UUID.fromString(topicTypeData.getId())) ;
    		if (topicType == null)
    			return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
    	}
    	catch(IllegalArgumentException exception)
    	{
    		return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name())  , HttpStatus.BAD_REQUEST);
    	}
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicType.getAccount());
    	if (userAccountValidity !=null)
    		return userAccountValidity ;
 
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getName()))
    	{
    		// The clash check uses the topic type's current account. Any accountName in the body
    		// is ignored by this endpoint.
    		TopicType existingtopicType =topicTypeService.getTypeByNameAndAccount(topicTypeData.getName(), topicType.getAccount().getName());
    		// isEqualTo excludes the edited entity itself, so resending its current name is
    		// accepted.
    		if (existingtopicType != null && (!existingtopicType.isEqualTo(topicType)))
    			return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NAME_USED.name()), HttpStatus.BAD_REQUEST);
    	}
    	
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getCategory()) && !EnumUtils.isValidEnum(TopicTypeCategories.class, topicTypeData.getCategory().toUpperCase()))
    		return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST) ;
    	
    	// Only existence by key is checked here; the avatar type is not filtered as it is during
    	// creation.
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getAvatarKey()) && avatarService.getByKey(topicTypeData.getAvatarKey()) == null)
    			 return new ResponseEntity(new MessageResponseData  (TopicTypeControllerResponseMessages.AVATAR_NOT_FOUND.name()), HttpStatus.BAD_REQUEST) ;
    
    	patchTopicType(topicTypeData, topicType);
    			 
    	return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_UPDATED.name()), HttpStatus.OK) ;
    }
    
    /**
     * For the selected topics of one category, returns the topic types grouped by the project's
     * topic screen ids. The body is a list of topic ids, or any list containing "all". folderId
     * "all" together with "all" topics means every topic of that category in the project.
     */
    @ApiOperation(value = "Get All Topic Types for selected topics")
    @PostMapping(value="/{topicCategory}/project/{projectId}/folder/{folderId}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getAllTopicTypesForSelectedTopicsByProjectMenuSchemaId(@RequestBody List<String>topicIds ,
    		@PathVariable String folderId, @PathVariable String projectId, @PathVariable String topicCategory)    	{
    	
    	userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

    	// The topicCategory path segment must name a TopicTypeCategories constant,
    	// case-insensitively, or the request fails with 400 before any lookup.
    	if (!EnumUtils.isValidEnum(TopicTypeCategories.class, topicCategory.toUpperCase()))
    		return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST) ;
    	
    	try
    	{
    		// The avatar base URL is computed once for the whole response instead of once per
    		// item, as buildTopicTypeData does.
    		String host =systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
            String workingDir = host + "/" + systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() 
            + "/universal-avatars/TOPIC_TYPE/" ;
             
            // The uppercased name is used for the lookup as is, except under ON_PREMISE, where it
            // is replaced by its encoded form. If encoding throws, the stack trace is printed and
            // the plain uppercased name is kept.
            String topicCategoryName =topicCategory.toUpperCase() ;
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				try {
					topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategory, licenseConfig.getOriginalMachineId()) ;
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
    		
    		// Malformed project, folder or topic ids throw IllegalArgumentException and are mapped
    		// to 400 by the outer catch.
    		Project project = projectService.get(UUID.fromString(projectId));
        	if (project == null)
        		return new ResponseEntity (new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        	
        	ProjectMenuSchema menu=project.getProjectMenuSchema();

        	List<Topic> topics = new ArrayList<>();
        	// The presence of "all" anywhere in the list wins, so ["all", someId] selects the
        	// whole folder or project and ignores someId.
        	if (topicIds.contains("all"))
        	{
        		if (folderId.equals("all"))
        			topics =topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(topicCategoryName));
        		else
        		{
        			TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
        			if (topicFolder == null)
        				return new ResponseEntity (new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        			// The folder's topics are taken without filtering by topicCategory; only the
        			// project-wide branch filters by category.
        			topics =topicFolder.getTopics() ;
        		}
        	}
        	else
        		for(String topicId : topicIds)
        			topics.add(topicService.get(UUID.fromString(topicId)));
        	
        	// Sets keep each screen id and topic type id once. Because HashSet has no defined
        	// order, the screen groups may come back in any order.
        	Set<UUID> usedScreens = new HashSet<>();
        	List<TopicTypeByTopicScreenDataList> returnedList = new ArrayList<>() ;
        	Set<UUID> topicTypes =new HashSet<>() ;
        	for(Topic topic : topics)
        	{
        		topicTypes.add(topic.getTopicType().getId());
        		// Resolves which topic screen the project's menu assigns to this topic's type. The
        		// resulting id is what groups the output.
        		TopicScreen topicScreen =menuService.getTopicTypeScreenByMenuAndTopicType(project.getProjectMenuSchema(), topic.getTopicType()) ;
        		if (!usedScreens.contains(topicScreen.getId()))
            	{
            		usedScreens.add(topicScreen.getId()) ;
            	}
        	}
        			
        			
        	// Example: selected topics of types A and B, both shown on screen S, produce one group
        	// S holding A and B, unless a type's category name contains "SUB_". A screen whose
        	// qualifying types are all filtered out still appears with an empty list.
        	for (UUID topicScreen: usedScreens)
        	{
        		List<TopicTypeByTopicScreenDataListItem> topicTypeDataList =new ArrayList<>() ;
        		// Scans the project's menu entries for those whose topic type screen points at the
        		// current screen, keeps only topic types that occur among the selected topics, and
        		// skips categories whose name contains "SUB_".
        		menu.getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicScreen().getId().equals(topicScreen)).
        		filter(item -> !item.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_") && topicTypes.contains(item.getTopicTypeScreen().getTopicType().getId())).
        		map(item -> item.getTopicTypeScreen().getTopicType()).forEach(item -> topicTypeDataList.add((new TopicTypeByTopicScreenDataListItem(item.getId().toString(), item.getName(), 
        				item.getAvatar() !=null ? workingDir + item.getAvatar().getFileName() : "")))) ;
        				
        		returnedList.add(new TopicTypeByTopicScreenDataList(topicScreen.toString(), topicTypeDataList));
        	}
        	return new ResponseEntity(returnedList, HttpStatus.OK);
    	}
    	catch(IllegalArgumentException exception)
    	{
    		 return new ResponseEntity(new MessageResponseData (ProjectMenuSchemaControllerResponseMessages.INVALID_DATA.name()) , HttpStatus.BAD_REQUEST)  ;
    	}
    
    }
    
    
    /**
     * Groups topic types by topic category in order of first appearance. Example: [A(cat1),
     * B(cat2), C(cat1)] gives [cat1: A, C] and [cat2: B]. Each item does a linear search over the
     * groups built so far.
     */
    private List<TopicTypeByCategoryData> buildTopicTypesByCategoryData(List<TopicType> list , User connectedUser ) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException
    {
    	List<TopicTypeByCategoryData> returnedList = new ArrayList<>() ;
    	for (TopicType topicType : list)
    	{

    		int itemIndex = checkCategoryExitenceInReturnedList(returnedList, topicType.getTopicCategory().getId()) ; 
    		if (itemIndex != -1)
    			returnedList.get(itemIndex).getTopicTypes().add(buildTopicTypeData(topicType, connectedUser));
    		else
    		{
    			List<TopicTypeData> topicTypeDatas = new ArrayList<>() ;
    			topicTypeDatas.add(buildTopicTypeData(topicType, connectedUser)) ;
    		
    			// The grouping key is the category id, while this name is only the display label.
    			String topicCatName =topicType.getTopicCategory().getName() ;
    			// on premise, category names are stored encoded: map back to the plain name
    			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
    				for(TopicCategories category: TopicCategories.values())
    					if (topicCatName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId())))
    							topicCatName =category.name() ;
    			// The id is stored as a string because checkCategoryExitenceInReturnedList
    			// compares string forms.
    			returnedList.add(new TopicTypeByCategoryData(topicType.getTopicCategory().getId().toString(), topicCatName, topicTypeDatas));	
    			}
    	}
    	return returnedList; 
    }
    
    /**
     * Returns the index of the first group whose category id string equals id.toString(), or -1
     * when there is none, which tells the caller to open a new group.
     */
    private int checkCategoryExitenceInReturnedList(List<TopicTypeByCategoryData> returnedList, UUID id)
    {
    	int i =0 ;
    	for(TopicTypeByCategoryData topicTypeByCategoryData : returnedList)
    	{
    		if (topicTypeByCategoryData.getTopicCategoryId().equals(id.toString()))
    			return i ; 
    		i++;
    	}
    	return -1 ;
    }
    
    /**
     * Builds and saves a new TopicType from the request. The category is looked up by the name
     * exactly as sent, and the description may be null.
     */
    private void saveTopicType(TopicTypeData topicTypeData )
    {
    	Avatar avatar =avatarService.getByKey(topicTypeData.getAvatarKey()) ;
    	topicTypeService.save(new TopicType(topicTypeData.getName(), topicTypeData.getDescription(), accountService.getByName(topicTypeData.getAccountName()), 
    			topicTypeService.getTopicTypeCategoryByName(topicTypeData.getCategory()), avatar));
    }
    
    
    /**
     * Null or empty fields leave the current values untouched, so a description cannot be cleared
     * through this path. save is called even when no field changed.
     */
    private void patchTopicType(TopicTypeData topicTypeData, TopicType topicType )
    {
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getAvatarKey()))
    		topicType.setAvatar(avatarService.getByKey(topicTypeData.getAvatarKey()));
    	
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getCategory()))
    		topicType.setTopicTypeCategory(topicTypeService.getTopicTypeCategoryByName(topicTypeData.getCategory()));
    	
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getDescription()))
    		topicType.setDescription(topicTypeData.getDescription());
    	
    	if (!QacoverageUtils.isNullOrEmpty(topicTypeData.getName()))
    		topicType.setName(topicTypeData.getName());
    	
    	topicTypeService.save(topicType);
    }
    
	/**
	 * Creates a new SimpleDateFormat on every call because that class is not thread-safe and this
	 * controller is shared between requests. The two system parameter lookups also run once per
	 * item, so list endpoints repeat them for every topic type.
	 */
	private TopicTypeData buildTopicTypeData(TopicType topicType, User connectedUser)
	{
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		String host =systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String workingDir = host + "/" + systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() 
        + "/universal-avatars/TOPIC_TYPE/" ;
	    
		// Without an avatar, the key is null and the URL is an empty string. The count of linked
		// topic screens is reported, and the creation time is formatted as yyyy-MM-dd HH:mm:ss in
		// the connected user's account timezone, not the topic type's.
		return new TopicTypeData(topicType.getId().toString(), topicType.getAccount().getName(), topicType.getName(), topicType.getDescription(), topicType.getTopicTypeCategory().getName(), topicType.getAvatar()!=null ? topicType.getAvatar().getKey() : null, topicType.getAvatar()!=null ? workingDir + topicType.getAvatar().getFileName():"",
				topicType.getTopicScreens().size(), dateFormatter.format(topicType.getCreatedAt()));
	}

   

}
