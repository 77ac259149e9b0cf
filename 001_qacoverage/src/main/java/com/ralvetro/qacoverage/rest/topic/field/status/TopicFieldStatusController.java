/*
 * Exposes REST endpoints under /topic-field-status for listing, reading, creating, editing,
 * translating and deleting topic field statuses that belong to an account. Each handler first
 * loads the connected User through UserService. It then checks that the target status or account
 * matches the user's own account, unless the user is a super administrator, and rejects expired
 * accounts for everyone else. Validated request data becomes entities through the private helpers
 * saveTopicFieldStatus, patchTopicFieldStatus and saveTopicFieldStatusTitle.
 * buildTopicFieldStatusData turns stored entities back into response DTOs. Failures are answered
 * with a MessageResponseData that carries the name of an enum constant.
 */
package com.ralvetro.qacoverage.rest.topic.field.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldTitleData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusDataList;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint requires one of the listed authorities through PreAuthorize, and CrossOrigin("*")
 * accepts requests from any origin. Handlers return untyped ResponseEntity objects so that one
 * method can answer with either a DTO or a MessageResponseData error.
 */
@RestController
@RequestMapping("/topic-field-status")
@CrossOrigin("*")
@Api(value = "/topic-field-status")
public class TopicFieldStatusController {

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private LanguageService languageService;
    
    @Autowired
    private TopicFieldStatusService topicFieldStatusService;
    
    @Autowired
    private SystemParameterService systemParameterService;
    
    @Autowired
    private AvatarService avatarService;
    
    @Autowired
    private MediaService mediaService;
    
    /**
     * Name of the account whose system parameters supply the FTP host and folder for every icon
     * URL, whatever account the status itself belongs to.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Returns one page of statuses for the account together with the total number of matches, so a
     * client can work out how many pages exist.
     */
    @ApiOperation(value = "Get All topic field statuses by account per page")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
    @GetMapping(value = "/account/{accountName}", produces = "application/json")
    public ResponseEntity getAllTopicFieldStatusesByAccountPerPage(@PathVariable String accountName, @RequestParam(required = true) int page,
    		@RequestParam(required = true) int limit, @RequestParam(required = false) String search) {

        // Resolves the User entity for the username that QacoverageUtils.getConnectedUser returns;
        // later account and timezone checks depend on it.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	// checkUserAccountValidity returns null when the user may work in the named account; any
    	// non-null value is already a complete error response and is returned unchanged.
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser 	, accountService.getByName(accountName));
    	if(userAccountValidity != null) {
    		return userAccountValidity;
    	}
 
        // The request page is 1-based and the service receives it shifted down by one, so page=1
        // becomes from=0.
        int from = page - 1;
        
		List<TopicFieldStatus> topicFieldStatuses;
        int total = 0;
        // The list and the total use the same filter, keyword or none, so the reported total
        // matches the rows that paging walks through.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
        	topicFieldStatuses = topicFieldStatusService.getAllPerPageAndKeyword(from, limit, search, connectedUser, accountName);      
            total = topicFieldStatusService.countAllByKeyword(search, connectedUser, accountName);
        } else {
        	topicFieldStatuses = topicFieldStatusService.getAllPerPage(from, limit, connectedUser, accountName);  
            total = topicFieldStatusService.countAll(connectedUser, accountName);
        }
        List<TopicFieldStatusData> topicFieldStatusData = new ArrayList<>();
        for(TopicFieldStatus topicFieldStatus: topicFieldStatuses) {
        	// Each entity is converted with the connected user, whose account timezone decides how
        	// the creation date is formatted.
        	topicFieldStatusData.add(buildTopicFieldStatusData(topicFieldStatus, connectedUser));
        }
  
        // The wrapper pairs the overall total with only the current page's items.
        return new ResponseEntity<>(new TopicFieldStatusDataList(total, topicFieldStatusData), HttpStatus.OK);
    } 
    
    /**
     * Unpaged variant that returns every status of the account as a bare JSON array, with no total
     * wrapper.
     */
    @ApiOperation(value = "Get All topic field statuses by account ")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
    @GetMapping(value = "/account/{accountName}/all", produces = "application/json")
    public ResponseEntity getAllTopicFieldStatusesByAccount(@PathVariable String accountName) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    	ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser 	, accountService.getByName(accountName));
    	if(userAccountValidity != null) {
    		return userAccountValidity;
    	}
 
        
		List<TopicFieldStatus> topicFieldStatuses;
        topicFieldStatuses = topicFieldStatusService.getAll(connectedUser, accountName);
        
        List<TopicFieldStatusData> topicFieldStatusData = new ArrayList<>();
        for(TopicFieldStatus topicFieldStatus: topicFieldStatuses) {
        	topicFieldStatusData.add(buildTopicFieldStatusData(topicFieldStatus, connectedUser));
        }
  
        return new ResponseEntity<>(topicFieldStatusData.stream().collect(Collectors.toList()), HttpStatus.OK);
    } 

    /**
     * Loads a single status by UUID and returns it only if it belongs to the caller's account or
     * the caller is a super administrator.
     */
    @ApiOperation(value = "Get topic field status by id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity getTopicFieldStatusById(@PathVariable String id) {   	
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFieldStatus topicFieldStatus;
        try {
            // A malformed id such as "abc" makes UUID.fromString throw IllegalArgumentException,
            // which the catch below turns into INVALID_DATA with status 400.
            topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
            if (topicFieldStatus == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
         
            // Account names are compared ignoring case; super administrators skip this check and
            // the expiry check below.
            if (!connectedUser.isSuperAdministrator() && !topicFieldStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // account expired
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicFieldStatus.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            // Reached only when the id string could not be parsed as a UUID.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The DTO is built only after every ownership and expiry check inside the try has passed.
        return new ResponseEntity<>(buildTopicFieldStatusData(topicFieldStatus, connectedUser), HttpStatus.OK);
    }

    /**
     * Creates a status after validating the body, the target account, title uniqueness and the
     * chosen icon, in that order, and returns 201 on success.
     */
    @ApiOperation(value = "Add topic field status")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "", consumes = "application/json")
    public ResponseEntity addTopicFieldStatus(@RequestBody TopicFieldStatusData topicFieldStatusData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Required fields are at least one title, an account name, a colour, and at least one of
        // avatar key or media id. Both icon fields may be supplied together.
        if (topicFieldStatusData.getTitles() == null || topicFieldStatusData.getTitles().isEmpty()
                || QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAccountName())
                || (QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAvatarKey()) && QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getMediaId())) 
                || QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getColor())) {

            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // empty title or unsupported language
        if (topicFieldStatusData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle()) || languageService.getByCode(p.getLanguage()) == null).count() > 0) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The target account comes from the request body rather than from the user, so the
        // following check ties it to the caller.
        Account account = accountService.getByName(topicFieldStatusData.getAccountName());
        // unknown account or not the user's account
        if (account == null || (!connectedUser.isSuperAdministrator()
                && !connectedUser.getAccount().isEqualTo(account))) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                    HttpStatus.BAD_REQUEST);
        }
        
        // account expired
        if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(account)) {
            return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
        }

        // Rejects the request when any submitted title, in its language, is already used by a
        // status of this account. For a new status every match counts as a conflict and yields
        // STATUS_TITLE_ALREADY_USED with 401.
        if (topicFieldStatusData.getTitles().stream().filter(title -> topicFieldStatusService.getByAccountAndTitleAndLanguage(account, title.getLanguage(), title.getTitle()) != null).count() > 0) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.STATUS_TITLE_ALREADY_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }
        
        // unknown avatar
        if (!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAvatarKey()) && avatarService.getByKeyAndType(topicFieldStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD) == null){
            // The avatar key is checked only when present, and it must name an avatar of type
            // STATUS_FIELD.
            return new ResponseEntity<>(
                    new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()), HttpStatus.BAD_REQUEST);
        }
        
        // When a media id is given it must parse as a UUID and resolve to an existing Media;
        // otherwise INVALID_STATUS_ICON with 400.
        if(!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getMediaId()) && mediaService.getById(UUID.fromString(topicFieldStatusData.getMediaId())) == null) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_STATUS_ICON.name()), HttpStatus.BAD_REQUEST);
        }

        // Persisting happens only after every check has passed, so a rejected request writes
        // nothing.
        saveTopicFieldStatus(topicFieldStatusData, account);
        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_ADDED.name()),
                HttpStatus.CREATED);
    }
    
    
    /**
     * Partially updates an existing status identified by the id in the body. Only the fields
     * present in the request are changed, and the ownership and expiry checks mirror the
     * read-by-id endpoint.
     */
    @ApiOperation(value = "Edit topic field status")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "", consumes = "application/json")
    public ResponseEntity editTopicFieldStatus(@RequestBody TopicFieldStatusData topicFieldStatusData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFieldStatus topicFieldStatus;
        try {
            // Both a malformed id and a missing status end the request before any field of the
            // body is looked at.
            topicFieldStatus = topicFieldStatusService.get(UUID.fromString(topicFieldStatusData.getId()));
            if (topicFieldStatus == null) {
                return new ResponseEntity<>(new MessageResponseData(
                        TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            if (!connectedUser.isSuperAdministrator() && !topicFieldStatus.getAccount().getName()
                    .equalsIgnoreCase(connectedUser.getAccount().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // account expired
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicFieldStatus.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // Reached only when the body's id is not a valid UUID.
            return new ResponseEntity<>(
                            new MessageResponseData(TopicFieldControllerResponseMessages.INVALID_DATA.name()),
                            HttpStatus.BAD_REQUEST);
        }
        
        // unknown avatar
        if (!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAvatarKey()) && avatarService.getByKeyAndType(topicFieldStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD) == null){
            // An avatar key is optional when editing, but if given it must resolve to a
            // STATUS_FIELD avatar.
            return new ResponseEntity<>(
                    new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()), HttpStatus.BAD_REQUEST);
        }
        
        if(!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getMediaId()) && mediaService.getById(UUID.fromString(topicFieldStatusData.getMediaId())) == null) {
            // A given media id must resolve to an existing Media before the patch is applied.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_STATUS_ICON.name()), HttpStatus.BAD_REQUEST);
        }

        // empty title or unsupported language
        if (topicFieldStatusData.getTitles() != null && topicFieldStatusData.getTitles().stream().filter(p -> QacoverageUtils.isNullOrEmpty(p.getTitle()) || languageService.getByCode(p.getLanguage()) == null).count() > 0) {
            // Titles are optional when editing: a null list skips this check and the next, and an
            // empty list passes both.
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The conflict test skips the status being edited. Resubmitting its own English title
        // "Open" finds itself via isEqualTo and passes, while "Open" held by another status of the
        // same account is rejected.
        if (topicFieldStatusData.getTitles() != null && topicFieldStatusData.getTitles().stream().filter(title -> {
                TopicFieldStatus existingStatus = topicFieldStatusService.getByAccountAndTitleAndLanguage(topicFieldStatus.getAccount(), title.getLanguage(), title.getTitle());
                return !(existingStatus == null || existingStatus.isEqualTo(topicFieldStatus));
            }).count() > 0) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.STATUS_TITLE_ALREADY_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        // The patch happens only after all validation; its order decides what wins when the avatar
        // and media fields are both present.
        patchTopicFieldStatus(topicFieldStatus, topicFieldStatusData);
        return new ResponseEntity<>(
                new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_UPDATED.name()),
                HttpStatus.OK);
    }

    /**
     * Creates or replaces the title of one language for a status, applying the same ownership,
     * expiry and per-account uniqueness rules as editing.
     */
    @ApiOperation(value = "Save title traduction by topic field status id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PutMapping(value = "/{id}/translate-title", consumes = "application/json")
    public ResponseEntity updateTitleByLanguage(@PathVariable String id, @RequestBody TopicFieldStatusTitleData topicFieldStatusTitleData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFieldStatus topicFieldStatus;
        try {
            topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
            if (topicFieldStatus == null) {
                return new ResponseEntity<>(new MessageResponseData(
                        TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            if (!connectedUser.isSuperAdministrator() && !topicFieldStatus.getAccount().getName()
                    .equalsIgnoreCase(connectedUser.getAccount().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // account expired
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicFieldStatus.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
        }

        // The title must be non-empty and its language code must be known to LanguageService.
        if (QacoverageUtils.isNullOrEmpty(topicFieldStatusTitleData.getTitle()) || languageService.getByCode(topicFieldStatusTitleData.getLanguage()) == null) {
            return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
        }
        // A title already held by this same status in that language counts as no conflict, so
        // resaving an unchanged translation succeeds.
        TopicFieldStatus existingStatus = topicFieldStatusService.getByAccountAndTitleAndLanguage(topicFieldStatus.getAccount(), topicFieldStatusTitleData.getLanguage(), topicFieldStatusTitleData.getTitle());
        if (! (existingStatus == null || existingStatus.isEqualTo(topicFieldStatus)) ) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicFieldStatusControllerResponseMessages.STATUS_TITLE_ALREADY_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }
        // Updates the existing title row for that language, or creates one if the status has none
        // yet.
        saveTopicFieldStatusTitle(topicFieldStatusTitleData, topicFieldStatus);
        return new ResponseEntity<>(new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_TITLE_SAVED.name()),
                HttpStatus.OK);
        
    }

    /**
     * Returns the status's title in one language, after the same lookup and ownership checks used
     * elsewhere.
     */
    @ApiOperation(value = "Get title traduction by topic field status id")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}/translate-title/{lang}", produces = "application/json")
    public ResponseEntity getTitleByLanguage(@PathVariable String id, @PathVariable String lang) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicFieldStatus topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
            if (topicFieldStatus == null) {
                return new ResponseEntity<>(new MessageResponseData(
                        TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            if (!connectedUser.isSuperAdministrator() && !topicFieldStatus.getAccount().getName()
                    .equalsIgnoreCase(connectedUser.getAccount().getName())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // account expired
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicFieldStatus.getAccount())) {
                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
        }

        // The language is validated after the status lookup, so an unknown status answers
        // TOPIC_FIELD_STATUS_NOT_FOUND even when the language is unknown too.
        if (languageService.getByCode(lang) == null) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicFieldStatusControllerResponseMessages.LANGUAGE_NOT_SUPPORTED.name()),
                    HttpStatus.NOT_FOUND);
        }

        // The id is parsed again here; it is already known to be a valid UUID because the try
        // above returned on a parse failure.
        TopicFieldStatusTitle title = topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(UUID.fromString(id), languageService.getByCode(lang));
        if (title != null) {
            // The answer uses TopicFieldTitleData, carrying title, language code and description.
            return new ResponseEntity<>(new TopicFieldTitleData(title.getTitle(), title.getLanguage().getCode(), title.getDescription()), HttpStatus.OK);
        }
        // A missing translation is not treated as an error: the response is 200 with a
        // TITLE_NOT_DEFINED message in place of a title.
        return new ResponseEntity<>(new MessageResponseData(TopicFieldStatusControllerResponseMessages.TITLE_NOT_DEFINED.name()), HttpStatus.OK);
    }
    
    /**
     * Deletes every status named in the comma-separated ids parameter, one at a time, and stops at
     * the first id that fails a check or a delete.
     */
    @ApiOperation(value = "delete topic field status")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping(value = "", produces = "application/json")
    public ResponseEntity deleteTopicFieldStatus(@RequestParam(required = true) String ids) {  	
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        	// Entries are split on commas with no trimming, so "id1, id2" passes " id2" with a
        	// leading space to UUID.fromString, which rejects it and produces INVALID_DATA.
        	for(String id : ids.split(",")) {   	
        		try {
		        	TopicFieldStatus topicFieldStatus;
		            topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
		            
		            if (topicFieldStatus == null) {
		                return new ResponseEntity<>(
		                        new MessageResponseData(
		                                TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
		                        HttpStatus.NOT_FOUND);
		            }
		         
		            if (!connectedUser.isSuperAdministrator() && !topicFieldStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
		                return new ResponseEntity<>(
		                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
		                        HttpStatus.BAD_REQUEST);
		            }

		            // account expired
		            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicFieldStatus.getAccount())) {
		                return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
		            }
		            
		            // Each delete is issued before the next id is checked, so ids earlier in the
		            // list have already been passed to delete when a later one fails; ids after
		            // the failing one are never attempted.
		            topicFieldStatusService.delete(topicFieldStatus);

				} catch (IllegalArgumentException exception) {
					return new ResponseEntity<>(new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
				} catch (DataIntegrityViolationException e) {
					 // A DataIntegrityViolationException from the delete is answered with
					 // TOPIC_FIELD_STATUS_USED and 401.
					 return new ResponseEntity<>(
		                        new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_USED.name()),
		                        HttpStatus.UNAUTHORIZED);
				}
	
        	}
        // Success is reported only after every id in the list has been deleted.
        return new ResponseEntity<>(new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Converts a status entity into its response DTO. The creation date is shown in the connected
     * user's account timezone, not the timezone of the status's account.
     */
    private TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        List<TopicFieldStatusTitleData> titles = new ArrayList<>();
        List<TopicFieldStatusTitle> topicFieldStatusTitles = topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId());
        Avatar avatar = topicFieldStatus.getAvatar();
        // Both system parameters are looked up for every status converted, so a listing of n
        // statuses makes 2n parameter queries.
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // With host "h" and folder "f", an avatar file "x.png" gives
        // "h/f/universal-avatars/STATUS_FIELD/x.png". Without an avatar the path is
        // "h/f/attachments/<accountId>/status-field/<statusId>/<iconId><extension>", with the
        // extension appended straight after the icon id.
        String iconPath = avatar != null ? host + "/" + baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName() : host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() +
                "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId() + topicFieldStatus.getIcon().getExtension();
        
        String mediaId = null;
        String avatarKey = null;
        // Exactly one of avatarKey and mediaId is filled in the DTO, and the avatar takes
        // precedence whenever one is set.
        if (avatar != null) {
        	avatarKey = topicFieldStatus.getAvatar().getKey();
        } else {
        	mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        topicFieldStatusTitles.stream().forEach(e -> titles.add(new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

        // Titles are sorted by their text in natural String order, which is case-sensitive: "Open"
        // sorts before "closed" because uppercase letters come first.
        Comparator<TopicFieldStatusTitleData> ascendingComparator = Comparator.comparing(TopicFieldStatusTitleData::getTitle);

        return new TopicFieldStatusData(
        		topicFieldStatus.getId().toString(),
        		titles.stream().sorted(ascendingComparator).collect(Collectors.toList()), 
        		topicFieldStatus.getAccount().getName(),
        		dateFormatter.format(topicFieldStatus.getCreatedAt()),
        		iconPath,
        		avatarKey,
        		mediaId,
        		topicFieldStatus.getColor()
        		);
    }
        
    /**
     * Applies only the non-empty fields of the request. An avatar key clears the media icon and a
     * media id clears the avatar. If both are sent, the media branch runs second and wins, leaving
     * the icon set and the avatar null.
     */
    private void patchTopicFieldStatus(TopicFieldStatus topicFieldStatus, TopicFieldStatusData topicFieldStatusData) {
        if (!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAvatarKey())) {
        	topicFieldStatus.setIcon(null);
            topicFieldStatus.setAvatar(avatarService.getByKeyAndType(topicFieldStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD));
        }
        
        if (!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getMediaId())) {
        	topicFieldStatus.setIcon(mediaService.getById(UUID.fromString(topicFieldStatusData.getMediaId())));
        	topicFieldStatus.setAvatar(null);
        }
        
        if(!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getColor())) {
        	topicFieldStatus.setColor(topicFieldStatusData.getColor());
        }
        
        // The status is saved before its titles, which are then looked up and saved against the
        // status's id.
        topicFieldStatusService.save(topicFieldStatus);

        // Titles are upserted per language; languages absent from the request keep their existing
        // titles, and none are removed.
        if (topicFieldStatusData.getTitles() != null && !topicFieldStatusData.getTitles().isEmpty()) {
            topicFieldStatusData.getTitles().stream().forEach(e -> saveTopicFieldStatusTitle(e, topicFieldStatus));
        }
    }

    /**
     * Builds a new status with all its titles at once. Titles here use the constructor without a
     * status reference and are handed to the TopicFieldStatus constructor together with the
     * account. If both an avatar key and a media id were sent, both avatar and media are passed
     * in.
     */
    private void saveTopicFieldStatus(TopicFieldStatusData topicFieldStatusData, Account account) {
        List<TopicFieldStatusTitle> titles = new ArrayList<>();
        topicFieldStatusData.getTitles().stream().forEach(e -> titles.add(new TopicFieldStatusTitle(e.getTitle(), e.getDescription(), languageService.getByCode(e.getLanguage()))));
        Avatar avatar = null;
        Media media = null;
        if (!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getAvatarKey())) {
            avatar = avatarService.getByKeyAndType(topicFieldStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD);
        }
        if(!QacoverageUtils.isNullOrEmpty(topicFieldStatusData.getMediaId())) {
        	media = mediaService.getById(UUID.fromString(topicFieldStatusData.getMediaId()));
        }

        topicFieldStatusService.save(new TopicFieldStatus(account, titles, avatar, media, topicFieldStatusData.getColor())); 
    }

    /**
     * Upserts one title keyed by status id and language. An existing row has its title and
     * description overwritten, including a description set to null when the request omits it;
     * otherwise a new row linked to the status is created.
     */
    private void saveTopicFieldStatusTitle(TopicFieldStatusTitleData titleData, TopicFieldStatus topicFieldStatus) {
        TopicFieldStatusTitle title = topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(topicFieldStatus.getId(), languageService.getByCode(titleData.getLanguage()));
        if (title != null) {
            title.setTitle(titleData.getTitle());
            title.setDescription(titleData.getDescription());

        } else {
            title = new TopicFieldStatusTitle(titleData.getTitle(), titleData.getDescription(), languageService.getByCode(titleData.getLanguage()), topicFieldStatus);
        }
        topicFieldStatusService.saveTitle(title);
    }   
}
