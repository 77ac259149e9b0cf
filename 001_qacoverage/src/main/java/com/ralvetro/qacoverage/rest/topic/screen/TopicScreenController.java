/*
 * Exposes REST endpoints under /topic-screen for listing, reading, creating, patching and deleting
 * the topic screens of an account, and for listing the account's fields that a screen does not yet
 * use. Each endpoint first loads the connected user by the username QacoverageUtils reports, then
 * validates its input, then calls QacoverageUtils.checkUserAccountValidity for the target account
 * and returns that result unchanged whenever it is non-null. Persistence goes through
 * TopicScreenService and TopicFieldService. buildTopicScreenData turns entities into
 * TopicScreenData, and errors are sent as MessageResponseData carrying a
 * TopicScreenControllerResponseMessages name.
 */
package com.ralvetro.qacoverage.rest.topic.screen;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.screen.dto.AvailableTopicScreenFieldData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.RelatedTopicTypeScreenData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenDataList;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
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
 * REST controller for topic screens
 */
@RestController
@RequestMapping("/topic-screen")
@CrossOrigin("*")
@Api(value = "/topic-screen")
public class TopicScreenController {

    /**
     * Services are injected by Spring into these fields; the controller keeps no other state
     * between requests.
     */
    @Autowired
    private TopicScreenService topicScreenService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private UserService userService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    /**
     * Get All Topic screens of account
     *
     * @param search
     * @param page
     * @param limit
     * @param accountName
     * @return
     */
    @ApiOperation(value = "Get All topic screens by account per page")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/account/{accountName}", produces = "application/json")
    public ResponseEntity getAllTopicScreensByAccountPerPage(
            @RequestParam(required = true) int page, @RequestParam(required = true) int limit,
            @RequestParam(required = false) String search, @PathVariable String accountName) {
        // Loads the full User entity for the current username; its account supplies the timezone
        // used when formatting dates in the response.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // page is 1-based in the API and converted to the 0-based index the service takes: page=1
        // queries index 0, and page=3 with limit=10 asks for the third block of ten.
        int selectedPage = page - 1, total = 0;
        // The account is looked up by the path name. A non-null result is an error response
        // returned as is, so nothing below runs for a user outside that account.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;

        List<TopicScreen> topicScreens;

        // With a non-empty search, both the page and the total use the keyword query, so total
        // counts only matching screens; a null or empty search uses the unfiltered page and count.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            topicScreens = topicScreenService.getAllPerPageByAccountAndKeyword(selectedPage, limit, search, connectedUser, accountName);
            total = topicScreenService.countAllByKeywordAndAccount(search, connectedUser, accountName);
        }
        else {
            topicScreens = topicScreenService.getAllPerPageByAccount(selectedPage, limit, connectedUser, accountName);
            total = topicScreenService.countAllByAccount(connectedUser, accountName);
        }

        List<TopicScreenData> topicScreensData = new ArrayList<>();
        for (TopicScreen t : topicScreens)
            topicScreensData.add(buildTopicScreenData(t, connectedUser));

        // total is the count across all pages, not the size of this page, so the client can work
        // out how many pages exist.
        return new ResponseEntity(new TopicScreenDataList(total, topicScreensData), HttpStatus.OK);
    }

    /**
     * Get All Topic screens of account
     *
     * @param accountName
     * @return
     */
    @ApiOperation(value = "Get All topic screens by account ")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/account/{accountName}/all", produces = "application/json")
    public ResponseEntity getAllTopicScreensByAccount(@PathVariable String accountName) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;

        // Unlike the paged endpoint, this fetches every screen of the account by name only, with
        // no keyword or user argument, and returns a bare list with no total.
        List<TopicScreen> topicScreens = topicScreenService.getAllByAccount(accountName);

        List<TopicScreenData> topicScreensData = new ArrayList<>();
        for (TopicScreen t : topicScreens)
            topicScreensData.add(buildTopicScreenData(t, connectedUser));

        return new ResponseEntity(topicScreensData, HttpStatus.OK);
    }

    /**
     * Get topic Screen By id
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "Get topic screen by id")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity getTopicScreenById(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicScreen topicScreen;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which the catch
            // below maps to 400 INVALID_DATA; a well-formed id with no stored screen gives 404.
            topicScreen = topicScreenService.get(UUID.fromString(id));
            if (topicScreen == null)
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // The access check can only run after loading, because the owning account is taken from
        // the screen itself.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;

        return new ResponseEntity(buildTopicScreenData(topicScreen, connectedUser), HttpStatus.OK);
    }

    /**
     * Add new topic screen
     * @param topicScreenData
     * @return
     */
    @ApiOperation(value = "Add topic screen ")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "", consumes = "application/json")
    public ResponseEntity addTopicScreen (@RequestBody TopicScreenData topicScreenData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Account name and screen name are required; description is not checked and may be saved
        // as null.
        if (QacoverageUtils.isNullOrEmpty(topicScreenData.getAccountName()) ||
                QacoverageUtils.isNullOrEmpty(topicScreenData.getName()))
            return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(topicScreenData.getAccountName()));
        if (userAccountValidity != null)
            return userAccountValidity;

        //check name uniqueness
        if (topicScreenService.getScreenByNameAndAccount(topicScreenData.getName(), topicScreenData.getAccountName()) != null)
            return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NAME_USED.name()), HttpStatus.BAD_REQUEST);

        // Reached only after the required-field, account-access and name-uniqueness checks pass,
        // in that order. The 201 response holds a message, not the created screen or its id.
        saveTopicScreen(topicScreenData);

        return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_ADDED.name()), HttpStatus.CREATED);
    }

    /**
     * Edit topic screen
     * @param topicScreenData
     * @return
     */
    @ApiOperation(value = "Edit topic screen ")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "", consumes = "application/json")
    public ResponseEntity editTopicScreen (@RequestBody TopicScreenData topicScreenData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicScreen topicScreen;

        try {
            // The id comes from the request body rather than the path; a malformed id gives 400
            // and an unknown one 404.
            topicScreen = topicScreenService.get(UUID.fromString(topicScreenData.getId()));

            if (topicScreen == null)
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;

        //check name uniqueness just if name provided
        if (!QacoverageUtils.isNullOrEmpty(topicScreenData.getName())) {
            // Uniqueness is checked within the screen's own account. A match that is this same
            // screen passes, so resending a screen with its current name succeeds, while renaming
            // screen A to a name held by screen B returns TOPIC_SCREEN_NAME_USED.
            TopicScreen existingtopicScreen = topicScreenService.getScreenByNameAndAccount(topicScreenData.getName(), topicScreen.getAccount().getName());
            if (existingtopicScreen != null && !existingtopicScreen.isEqualTo(topicScreen))
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NAME_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // Only a non-empty name and a non-empty description are applied to the loaded entity; see
        // patchTopicScreen.
        patchTopicScreen(topicScreenData, topicScreen);

        return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * Delete Topic Screen
     * @param ids
     * @return
     */
    @ApiOperation(value = "delete topic screen(s) ")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping(value = "", produces = "application/json")
    public ResponseEntity deleteTopicScreen(@RequestParam(required = true) String ids) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // ids is a comma-separated list such as "id1,id2", and each entry is parsed and handled in
        // turn.
        String[] idsArray = ids.split(",");

        // The loop stops at the first id that fails and returns its error without visiting later
        // ids; screens earlier in the list have already been passed to delete by then.
        for (String id : idsArray) {
            try {
                TopicScreen topicScreen = topicScreenService.get(UUID.fromString(id));
                if (topicScreen == null)
                    return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount());
                if (userAccountValidity != null)
                    return userAccountValidity;
                
                //check if topic screen is not used
                if (!topicScreen.getTopicTypeScreens().isEmpty())
                    return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_USED.name()), HttpStatus.UNAUTHORIZED);

                // Reached only for a screen with no linked topic type screens. A database
                // constraint failure during delete is still mapped to TOPIC_SCREEN_USED by the
                // catch below.
                topicScreenService.delete(topicScreen);

            } catch (IllegalArgumentException e) {
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            } catch (DataIntegrityViolationException e) {
                // A DataIntegrityViolationException from delete is reported the same way as the
                // explicit in-use check, with status 401.
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_USED.name()), HttpStatus.UNAUTHORIZED);
            }
        }

        // Reached only when every listed id was found, accessible, unused and deleted.
        return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_DELETED.name()), HttpStatus.OK);
    }

	/**
	 * Get not used fields of the screen
	 * @param screenId
	 * @return list of available fields
	 */
    @ApiOperation(value = "Get Available fields for topic screen")
    @PreAuthorize(value = "hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @GetMapping(value = "/{screenId}/available-fields",produces = "application/json")
    public ResponseEntity getAvailableTopicFieldsForScreen(@PathVariable String screenId) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicScreen topicScreen;
        try {
            topicScreen = topicScreenService.get(UUID.fromString(screenId));
            if (topicScreen == null)
                return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;

		//get fields not linked to this screen
		List<TopicField> usedFields = topicScreen.getTopicFields();
		// The ids of fields already on the screen are sent as an exclusion list, and the service
		// returns the account's other fields; a screen with no fields sends an empty exclusion
		// list.
		List<TopicField> availableFields = topicFieldService
				.getFieldsNotIncludedIn(usedFields.stream()
				.map(AbstractEntity::getId)
				.collect(Collectors.toList()), topicScreen.getAccount().getName());

		//make data for return
		List<AvailableTopicScreenFieldData> returnedData = new ArrayList<>();

		// Each field's title is the one in the connected user's account language when that exists;
		// otherwise the first entry of getTitlesByFieldId is used. When the language lookup
		// succeeds it runs twice, once to test for null and once to read the title.
		availableFields
				.stream()
				.forEach(
						item -> returnedData.add(
								new AvailableTopicScreenFieldData(
										item.getId().toString(),
										topicFieldService.
												getTitleByFieldIdAndLanguage(
														item.getId(),
														connectedUser
																.getAccount()
																.getLanguage()
												)!= null
												? topicFieldService
												.getTitleByFieldIdAndLanguage(
														item.getId(),
														connectedUser
																.getAccount()
																.getLanguage()
												).getTitle()
												: ((TopicFieldTitle) topicFieldService
												.getTitlesByFieldId(
														item.getId())
												.get(0))
												.getTitle()
										)
								)
				);

        // Returns a bare list of id and title pairs; if every field of the account is already on
        // this screen, the list is empty and the status is still 200.
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * patch Topic screen property and details
     *
     * @param topicScreenData
     * @param topicScreen
     */
    private void patchTopicScreen(TopicScreenData topicScreenData, TopicScreen topicScreen) {
        // A null or empty value leaves the stored name or description unchanged, so a PATCH
        // carrying only a description keeps the current name.
        if (!QacoverageUtils.isNullOrEmpty(topicScreenData.getName()))
            topicScreen.setName(topicScreenData.getName());

        if (!QacoverageUtils.isNullOrEmpty(topicScreenData.getDescription()))
            topicScreen.setDescription(topicScreenData.getDescription());

        // The screen is saved even when neither value changed.
        topicScreenService.save(topicScreen);
    }

    /**
     * add new topic screen
     *
     * @param topicScreenData
     */
    private void saveTopicScreen(TopicScreenData topicScreenData) {
        // The account is looked up by name again, after addTopicScreen has checked the user
        // against it. Description is stored as given, null included.
        topicScreenService.save(
                new TopicScreen(
                        topicScreenData.getName(),
                        topicScreenData.getDescription(),
                        accountService.getByName(topicScreenData.getAccountName())
                )
        );
    }

    /**
     * Build Topic Screen data
     * @param topicScreen
     * @param connectedUser
     * @return
     */
	private TopicScreenData buildTopicScreenData(TopicScreen topicScreen, User connectedUser) {

        // A new formatter is built on each call because a SimpleDateFormat holds mutable state and
        // should not be shared across threads.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dates are shown in the connected user's account timezone, not the screen account's, so
        // viewers in different zones see different strings for the same createdAt.
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

		// The linked topic type screens give both the usage count and the id and name list, so the
		// count always equals the list's size.
		List<TopicTypeScreen> topicTypeScreens = topicScreen.getTopicTypeScreens();

		return new TopicScreenData(
				topicScreen.getId().toString(),
				topicScreen.getAccount().getName(),
				topicScreen.getName(),
				topicScreen.getDescription(),
				topicTypeScreens.size(),
				topicTypeScreens
						.stream()
						.map(sc -> new RelatedTopicTypeScreenData(
										sc.getId().toString(),
										sc.getName()
								)
						)
						.collect(Collectors.toList()),
                dateFormatter.format(topicScreen.getCreatedAt())
		);
    }
}
