/*
 * Spring REST controller under /topic that lists, creates, imports, edits, moves, reorders,
 * clones, versions and deletes topics of one category, and turns topic entities into response
 * DTOs. Most handlers follow one path: load the connected user, reject a category outside
 * TopicCategories, parse ids as UUIDs (a malformed id ends in INVALID_DATA), check MANAGE_ or
 * VIEW_ privileges through QacoverageUtils, then compare the stored category name, which is plain
 * under a SAAS license and sha1Encode'd with the machine id otherwise. Responses come from
 * buildTopicDataItem and the per-field builders below it. Folder, sub-topic and sprint positions
 * are integer orders that helpers shift by one. Bulk edit, clone and move save a status row first
 * and return its id for polling.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.mysql.cj.exceptions.DataTruncationException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.DefaultTopicFields;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintStatuses;
import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicMoveStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateNewIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateOldIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateTextValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.AzureLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.ImportTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.ImportTopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.JiraLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.MoveSubTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.MoveTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicCloneData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicEditStatusData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldAssigneeData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldScriptData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicIdsData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchMediaData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchTypeData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPostData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicStatusPatchData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicTestResultStatusData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderDetailsData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptStepData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicOrderService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.TopicTraceabilityService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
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
 * REST endpoints for topics.
 */
@RestController
@RequestMapping("/topic")
@CrossOrigin("*")
@Api("/topic")
public class TopicController {

    /**
     * Resolves the connected user from the username that QacoverageUtils reads from the request
     * context; nearly every handler starts with it.
     */
    @Autowired
    private UserService userService;

    /**
     * Central persistence and query service for topics: paging, counting, ordering, key
     * generation, versioning, cloning and moving all go through it.
     */
    @Autowired
    private TopicService topicService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private TopicCategoryService topicCategoryService;

    @Autowired
    private TopicFolderService topicFolderService;

    /**
     * Supplies the ftp_host_url and ftp_folder_path parameters that every avatar, icon and
     * attachment URL in the responses is built from.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TopicFieldStatusService topicFieldStatusService;

    /**
     * Test script service used by the import endpoint and saveTopicTestScriptStep to create
     * scripts and append or rewrite their steps.
     */
    @Autowired
    private TopicTestScriptService scriptService;

    /**
     * Links between test runs and test cases; used for the backlog "linked to test run" flag, last
     * execution status, metrics and the clone check on test cases.
     */
    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    /**
     * Account name passed to every systemParameterService lookup, so media paths are read from
     * that account's parameters and not from the topic's account.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Gives access to the sprint setting of a project menu schema, which
     * getTopicSprintStatusColumnCategory uses to map a topic status to a sprint column.
     */
    @Autowired
    private ProjectMenuSchemaService projectMenuService;

    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    private SprintService sprintService;

    @Autowired
    private MediaService mediaService;

    /**
     * Returns topic-to-topic links filtered by the category of the other end; the three
     * getLinked...Data methods build on it.
     */
    @Autowired
    private TopicTraceabilityService topicTraceabilityService;

    /**
     * Holds the per-user list view columns that decide which field values a plain listing row
     * carries.
     */
    @Autowired
    private TopicListViewService topicListViewService;

    /**
     * Resolves default (non-custom) list view columns such as TOPIC_KEY or CREATED_BY by id.
     */
    @Autowired
    private TopicDefaultFieldService topicDefaultFieldService;

    /**
     * Translates a default field name into the connected user's language; the field name is used
     * as the message key.
     */
    @Autowired
    private ResourceBundleMessageSource messageSource;

    /**
     * License settings: the license type chooses between plain and encoded category names, and an
     * ON_PREMISE license shrinks the topic limit to a quarter.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;


    /**
     * Performs the bulk patch once editMultipleTopicByIdsAndTopicCategory has validated everything
     * and saved an IN_PROGRESS status row for it.
     */
    @Autowired
    TopicBulkEditBean topicBulkEditBean;

    /**
     * Reads and saves the statuses attached to sprint columns; used when a topic status is not yet
     * mapped to any column.
     */
    @Autowired
    private SprintColumnService sprintColumnService;


    /**
     * Returns the sort order the connected user chose for a category in a project; both paged
     * listings pass it to the topic queries.
     */
    @Autowired
    private TopicOrderService topicOrderService;

    /**
     * Saves field history entries: creation, field edits, and sub-topic add and delete events on
     * the parent topic.
     */
    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * GET a page of topics in one folder. page is 1-based and limit is the page size; search
     * switches to keyword queries. The body is a TopicDataList holding the total count and the
     * built rows, or an error message.
     */
    @ApiOperation("Get All topics by folder and topic category per page")
    @GetMapping(value = "/{topicCategory}/folder/{folderId}", produces = "application/json")
    public ResponseEntity getAllTopicsByFolderAndTopicCategoryPerPage(@PathVariable String folderId, @PathVariable String topicCategory,
                                                                      @RequestParam(required = true) int page,
                                                                      @RequestParam(required = true) int limit,
                                                                      @RequestParam(required = false) String search,
                                                                      @RequestParam(required = false) String filter)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The user must be resolved first because the authorization check and the row builders
        // both need it.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Upper-casing lets "backlog" and "BACKLOG" both match the enum; anything else is rejected
        // before any database lookup.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        TopicFolder topicFolder;
        // UUID.fromString throws IllegalArgumentException for a malformed id; the catch below
        // turns that into INVALID_DATA with 400.
        try {
            topicFolder = this.topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // checkUserAuthorization returns null when the user may proceed and a ready-made error
            // response otherwise. For category "backlog" the privileges passed are MANAGE_BACKLOG
            // and VIEW_BACKLOG.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFolder.getProject().getAccount(),
                    this.projectService.getAssignedUserByProjectAndUser(topicFolder.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Category names are stored as the enum name under SAAS and as sha1Encode(name,
            // machine id) under other licenses, so the comparison value must be built the same way
            // before asking the account whether the category is enabled.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if (!this.accountService.getByName(topicFolder.getProject().getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // Row building can fail with MisconfigurationException (raised by buildTopicDataItem
            // on any error); its status and message are returned as they are.
            return new ResponseEntity(buildTopicsListData(page, limit, topicFolder, filter, search, connectedUser, topicCategory), HttpStatus.OK);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
    }

    /**
     * GET a page of all topics of a category across a whole project, with the same paging and
     * search parameters as the folder listing.
     */
    @ApiOperation("Get All topics by   topic category per page")
    @GetMapping(value = "/{topicCategory}/project/{projectId}", produces = "application/json")
    public ResponseEntity getAllTopicsByTopicCategoryPerPage(@PathVariable String projectId, @PathVariable String topicCategory,
                                                             @RequestParam(required = true) int page,
                                                             @RequestParam(required = true) int limit,
                                                             @RequestParam(required = false) String search,
                                                             @RequestParam(required = false) String filter)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Connected user needed for the super-administrator shortcuts and role checks below.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Project project;
        try {

            // The project is loaded by id; a malformed id ends in the INVALID_DATA branch of the
            // catch.
            project = this.projectService.get(UUID.fromString(projectId));
            // Super administrators skip the role check; other users need MANAGE_ or VIEW_ for the
            // category in their role on this project.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
                    this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()).getUserProjectRole(),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()))) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
            }


            // Outside super administration, the project must belong to the user's own account.
            if (!connectedUser.isSuperAdministrator() && !project.getAccount().isEqualTo(connectedUser.getAccount()))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
            // check account expiration
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(project.getAccount())) {
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

            // Same stored-name derivation as the folder listing, then the account must have the
            // category enabled.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // Delegates to buildTopicsByProjectListData, which pages over the whole project
            // instead of a folder list.
            return new ResponseEntity(buildTopicsByProjectListData(page, limit, project, topicCategory, filter, search, connectedUser), HttpStatus.OK);

        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }

    }

    /**
     * GET the number of topics in a folder together with the folder's path, using the same checks
     * as the folder listing.
     */
    @ApiOperation("Get   topics nb by folder and topic category per page")
    @GetMapping(value = "/{topicCategory}/folder/{folderId}/number", produces = "application/json")
    public ResponseEntity getTopicsNumberByFolderAndTopicCategoryPerPage(@PathVariable String folderId,
                                                                         @PathVariable String topicCategory)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        TopicFolder topicFolder;
        try {
            // A missing folder gives 404; a malformed id falls into the catch and gives 400.
            topicFolder = this.topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFolder.getProject().getAccount(),
                    this.projectService.getAssignedUserByProjectAndUser(topicFolder.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if (!this.accountService.getByName(topicFolder.getProject().getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Counts with the same countAll call and arguments that buildTopicsListData uses for its
        // total when no search is given, so the two numbers agree.
        int total = this.topicService.countAll(List.of(topicFolder.getId()), connectedUser);

        // LinkedHashMap keeps topicsNb before foldersPath in the JSON body.
        LinkedHashMap<String, Object> returnedData = new LinkedHashMap<>();
        returnedData.put("topicsNb", total);
        returnedData.put("foldersPath", topicFolder.getPath());
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Add new topic under folder and topic category
     *
     * @param topicPostData DTO used to receive parameters
     * @param bindingResult automatic spring parameters validation holder result
     * @param folderId      topic parent folder ID
     * @param topicCategory topic type category
     * @return Http response status
     */
    @ApiOperation("Add new topic under folder and topic category ")
    @PostMapping(value = "/{topicCategory}/folder/{folderId}", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity addTopicByFolderAndTopicCategory(@PathVariable String folderId,
                                                           @PathVariable String topicCategory,
                                                           @Valid @RequestBody TopicPostData topicPostData,
                                                           BindingResult bindingResult) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        // The creator of the new topic is the connected user.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(
                    new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        try {
            // The destination folder also fixes the project, account and category of the new
            // topic.
            TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The limit comes from the account; a value of zero skips the limit check entirely.
            int maxTopicsNb = topicFolder.getProject().getAccount().getMaxTopicsNumber();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                // Integer division rounds the quarter up: a limit of 10 becomes (10 + 3) / 4 = 3,
                // a limit of 4 becomes 1, and 0 stays 0.
                maxTopicsNb = (maxTopicsNb + 3) / 4;
            }
            // Counts every topic in the account, not only in this project, and refuses with
            // MAX_TOPICS_NUMBER_REACHED when that count equals the limit.
            if (maxTopicsNb != 0 &&
                    topicService.getAllInAccount(topicFolder.getProject().getAccount()).size() == maxTopicsNb) {
                return new ResponseEntity(
                        new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_REACHED.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // Creating a topic needs MANAGE_ for the category; VIEW_ is not enough.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFolder.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFolder.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            // A malformed type id throws IllegalArgumentException and ends in the INVALID_DATA
            // branch.
            TopicType topicType = topicTypeService.get(UUID.fromString(topicPostData.getTopicTypeId()));
            if (topicType == null) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Finds the screen the project menu assigns to this topic type in the folder's
            // category; it is null when the type has no screen there.
            ProjectMenuTopicCategoryScreen usedScreen = topicFolder.getProject().
                    getProjectMenuSchema().getProjectMenuTopicCategory(topicFolder.getTopicCategory().getName()).
                    getProjectMenuTopicCategoryScreens().stream().
                    filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);

            // Builds the stored form of the category name for the comparison below, hashed only
            // under ON_PREMISE.
            String topicCategoryName = topicCategory.toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
            }
            // Refuses sub-topic types (their category name contains "SUB_"; they go through the
            // sub-topic endpoint), types of another category, and types without a visible screen.
            if (topicType.getTopicTypeCategory().getName().contains("SUB_") ||
                    !topicType.getTopicCategory().getName().equalsIgnoreCase(topicCategoryName) ||
                    usedScreen == null || !usedScreen.isVisible()) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            } else {
                // Required fields are the visible fields of the screen marked required, taken by
                // id.
                List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().
                        getVisibleTopicFields().stream().filter(TopicField::isRequired).map(AbstractEntity::getId).
                        collect(Collectors.toList());

                // Every required id must be among the submitted field ids. Required {A, B} with
                // submitted {A, B, C} passes; submitted {A, C} fails with MISSING_REQUIRED_FIELDS.
                // A malformed submitted id throws and ends in INVALID_DATA.
                if (!topicPostData.getTopicFields().stream().map(TopicItemFieldValueData::getFieldId).
                        map(UUID::fromString).collect(Collectors.toList()).containsAll(requiredFields)) {
                    return new ResponseEntity(
                            new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()),
                            HttpStatus.BAD_REQUEST);
                }
                // Bean validation errors on the body are reported as INVALID_HEIGHT.
                if (bindingResult.hasErrors()) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);
                }
                // Every submitted field is checked before anything is saved, so a rejected request
                // writes nothing.
                for (TopicItemFieldValueData fieldValueData : topicPostData.getTopicFields()) {
                    if (QacoverageUtils.isNullOrEmpty(fieldValueData.getFieldId())) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                    }
                    // The field must exist and belong to the chosen screen, so values for fields
                    // of another screen are refused.
                    TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
                    if (topicField == null || !QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField)) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                    }
                    // A required field submitted with a null or empty value list is refused even
                    // though its id is present.
                    if (topicField.isRequired() && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty())) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
                    }
                    // Type-specific value checks: users must be enabled project members, statuses
                    // and sprints must exist, list values must exist.
                    if (!checkTopicFieldUsed(topicField, usedScreen, topicFolder.getProject(), fieldValueData)) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                    }
                }
                // Builds the topic with its values, saves it and writes the TOPIC_CREATION history
                // entry.
                Topic newTopic = saveNewTopic(connectedUser, topicFolder, topicType, topicPostData.getTopicFields(), topicCategory);
                // When a sprint was chosen, an ADDED_TO_SPRINT historization is written for the
                // first selected sprint only.
                if (!newTopic.getTopicSelectedSprints().isEmpty()) {
                    addSprintTopic(newTopic, newTopic.getTopicSelectedSprints().get(0).getSprint(), connectedUser);
                }
                // The response carries the refreshed folder tree of the project and category, plus
                // the new topic under "newTopic".
                Map<String, Object> returnedObject = buildTopicFoldersList(topicFolder.getProject(), topicType.getTopicCategory(), connectedUser);
                // Sets the creation date on the in-memory entity after saving so the returned item
                // shows it; the entity is not saved again here.
                newTopic.setCreatedAt(new Timestamp((new Date()).getTime()));
                // The user's list view columns decide which field values the returned row carries,
                // as in a listing.
                List<TopicListViewColumn> topicCols = topicListViewService.getTopicsListViewColumns(connectedUser, topicCategory, topicFolder.getProject(), licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId());
                try {
                    // Built as a listing row (isForListingDisplay true) with no screen fields, so
                    // only the column values are filled.
                    returnedObject.put("newTopic", buildTopicDataItem(newTopic, connectedUser, true, true, new ArrayList<>(), topicCols, false));
                    return new ResponseEntity(returnedObject, HttpStatus.CREATED);
                } catch (MisconfigurationException e) {
                    e.printStackTrace();
                    return new ResponseEntity(e.getErrorMessage(), e.getStatus());
                }
            }
        } catch (IllegalArgumentException exception) {
            // Malformed ids anywhere above land here and give INVALID_DATA.
            exception.printStackTrace();
            System.out.println(exception.getMessage());
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
            // The database driver rejects a value it cannot store; it is reported as
            // UNSUPPORTED_TOPIC_VALUE_CHARACTERS.
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * checking account max topic number
     *
     * @param accountName topic account
     * @return Http response status
     */
    @ApiOperation("Check Max topics Number")
    @GetMapping(value = "/check-max/account/{accountName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity checkMaxTopicsNumberByAccount(@PathVariable String accountName) {
        // Only an account-level check is made here, through checkUserAccountValidity, with no
        // project privilege.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);

        if (account == null) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null)
            return userAccountValidity;

        // Same limit derivation as the create endpoint: ON_PREMISE divides by four rounding up,
        // and zero disables the check.
        int maxTopicsNb = account.getMaxTopicsNumber();
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            maxTopicsNb = (maxTopicsNb + 3) / 4;
        }
        // 401 with MAX_TOPICS_NUMBER_REACHED when the account count equals the limit; 200 with
        // MAX_TOPICS_NUMBER_NOT_REACHED otherwise.
        if (maxTopicsNb != 0 &&
                topicService.getAllInAccount(account).size() == maxTopicsNb) {
            return new ResponseEntity(
                    new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_REACHED.name()),
                    HttpStatus.UNAUTHORIZED);
        } else {
            return new ResponseEntity(
                    new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_NOT_REACHED.name()),
                    HttpStatus.OK);
        }
    }

    /**
     * Import multiple topics under folder and topic category
     *
     * @param importTopicDataList DTO used to receive parameters
     * @param projectId           topic parent project ID
     * @param topicCategory       topic type category
     * @return Http response status
     */
    @ApiOperation("import multiple topics under folder and topic category ")
    @PostMapping(value = "/{topicCategory}/project/{projectId}/import", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity importTopicsByFolderAndTopicCategory(@PathVariable String projectId,
                                                               @PathVariable String topicCategory,
                                                               @RequestBody ImportTopicDataList importTopicDataList) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // A missing project gives 404 PROJECT_NOT_FOUND; a malformed id gives INVALID_DATA
            // through the catch.
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Quarter limit under ON_PREMISE and no limit at zero, as in the single create
            // endpoint.
            int maxTopicsNb = project.getAccount().getMaxTopicsNumber();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                maxTopicsNb = (maxTopicsNb + 3) / 4;
            }
            // The whole batch is checked up front: with a limit of 3, 2 existing topics and 2 to
            // import, 2 + 2 = 4 > 3 and nothing is imported.
            if (maxTopicsNb != 0 &&
                    topicService.getAllInAccount(project.getAccount()).size() + importTopicDataList.getTopics().size() > maxTopicsNb) {
                return new ResponseEntity(
                        new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_REACHED.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // One authorization check for the project covers every imported topic.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            // Stored form of the category, computed once for the whole import and reused for the
            // response tree.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // Topics are validated and saved one after another, so a failure on a later item
            // returns an error while the earlier items stay saved.
            for (ImportTopicData topicPostData : importTopicDataList.getTopics()) {
                // Each imported item names its own folder, which must exist and belong to the
                // project in the path.
                TopicFolder topicFolder = topicFolderService.get(UUID.fromString(topicPostData.getFolderId()));
                if (topicFolder == null || topicFolder.getProject() == null ||
                        !project.getId().equals(topicFolder.getProject().getId())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                TopicType topicType = topicTypeService.get(UUID.fromString(topicPostData.getTopicTypeId()));
                if (topicType == null) {
                    return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                // Screen lookup as in the single create endpoint, for the item's folder category
                // and topic type.
                ProjectMenuTopicCategoryScreen usedScreen = topicFolder.getProject().
                        getProjectMenuSchema().getProjectMenuTopicCategory(topicFolder.getTopicCategory().getName()).
                        getProjectMenuTopicCategoryScreens().stream().
                        filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);
                // Sub-topic types, types from another category and types without a screen in the
                // folder's category are refused.
                if (topicType.getTopicTypeCategory().getName().contains("SUB_") ||
                        !topicType.getTopicCategory().getName().equalsIgnoreCase(categoryName) ||
                        usedScreen == null) {
                    return new ResponseEntity(
                            new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                            HttpStatus.BAD_REQUEST);
                } else {
                    // Same required-field rule as the single create endpoint: every required
                    // visible field id must be submitted.
                    List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().
                            getVisibleTopicFields().stream().filter(TopicField::isRequired).map(AbstractEntity::getId).
                            collect(Collectors.toList());
                    if (!topicPostData.getTopicFields().stream().map(TopicItemFieldValueData::getFieldId).
                            map(UUID::fromString).collect(Collectors.toList()).containsAll(requiredFields)) {
                        return new ResponseEntity(
                                new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                    // Per-field checks identical to the single create endpoint.
                    for (TopicItemFieldValueData fieldValueData : topicPostData.getTopicFields()) {
                        if (QacoverageUtils.isNullOrEmpty(fieldValueData.getFieldId())) {
                            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                        }
                        TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
                        if (topicField == null || !QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField)) {
                            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                        }
                        if (topicField.isRequired() && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty())) {
                            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
                        }
                        if (!checkTopicFieldUsed(topicField, usedScreen, topicFolder.getProject(), fieldValueData)) {
                            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                        }
                    }
                    // The item is saved before its test script, so a script needs the saved topic.
                    Topic newTopic = saveNewTopic(connectedUser, topicFolder, topicType, topicPostData.getTopicFields(), topicCategory);
                    // The test case category name, hashed under ON_PREMISE to match the stored
                    // category of the topic type.
                    String tcCat = "TEST_CASE";
                    if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                        tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
                    }
                    // Only test case topics that came with a script get one; the script type
                    // string picks how its steps are stored.
                    if (topicType.getTopicCategory().getName().equalsIgnoreCase(tcCat) && topicPostData.getTestScript() != null) {
                        switch (topicPostData.getTestScript().getScriptType()) {
                            case "GHERKIN": {
                                // Gherkin and plain text scripts are one step at position 1
                                // holding the whole text.
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), null, "GHERKIN", 1);
                                break;
                            }
                            case "PLAIN_TEXT": {
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), null, "PLAIN_TEXT", 1);
                                break;
                            }
                            case "STEP_BY_STEP": {
                                // Each step asks for the current last step order and adds one, so
                                // steps are appended after the ones already saved in the order
                                // they arrive.
                                for (TopicTestScriptStepData stepData : topicPostData.getTestScript().getScriptSteps())
                                    saveTopicTestScriptStep(connectedUser, newTopic, stepData, null, null, "STEP_BY_STEP", scriptService.getLastStepOrderByTopic(newTopic) + 1);
                                break;
                            }
                            case "ONE_RICH_STEP": {
                                // One rich step stores both the text and the expected result in a
                                // single step at position 1.
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), topicPostData.getTestScript().getExpectedResult(), "ONE_RICH_STEP", 1);
                                break;
                            }
                            // Unknown script types are ignored and the topic stays without a
                            // script.
                            default: {
                                break;
                            }
                        }
                    }
                }

            }
            // Responds 201 with the refreshed folder tree; no topic data is returned for the
            // imported items.
            return new ResponseEntity(buildTopicFoldersList(project, topicCategoryService.getTopicCategoryByName(categoryName), connectedUser), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * GET a page of the sub-topics of one topic, optionally filtered by keyword; page is 1-based.
     */
    @ApiOperation(value = "Get All sub topics by topic and topic category per page")
    @GetMapping(value = "/{topicCategory}/{id}/sub-topics", produces = "application/json")
    public ResponseEntity getAllSubTopicsByTopicAndTopicCategoryPerPage(@PathVariable String id, @PathVariable String topicCategory,
                                                                        @RequestParam(required = true) int page, @RequestParam(required = true) int limit,
                                                                        @RequestParam(required = false) String search) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Validate topic category
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // The parent topic; a missing one gives 404 and a malformed id gives INVALID_DATA.
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Stored form of the category name, then the parent's account must have that category
            // enabled.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

            if (!accountService.getByName(topic.getAccount().getName()).topicCategoriesContains(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Converts the 1-based page number to the 0-based index the service expects: page 1
            // becomes 0.
            int selectedPage = page - 1;
            int total = 0;
            List<Topic> subTopics;
            // Search using keyword
            if (!QacoverageUtils.isNullOrEmpty(search)) {
                // With a keyword, both the page and the total use keyword queries so the total
                // matches the filtered rows.
                subTopics = topicService.getAllSubTopicsPerPageAndKeyword(selectedPage, limit, search, topic);
                total = topicService.countAllSubTopicsByKeyword(search, topic);

            } else {
                subTopics = topicService.getAllSubTopicsPerPage(selectedPage, limit, topic);
                total = topicService.countAllSubTopics(topic);
            }
            // Rows are built in sub-task mode, which limits fields to mandatory ones plus the
            // single-choice user field and follows the parent's privacy.
            return new ResponseEntity(new TopicDataList(total, buildTopicsDataList(topic.getProject(), topicCategory, subTopics, connectedUser, true, true)), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
    }

    /**
     * POST a new sub-topic under an existing topic; validation mirrors the topic create endpoint
     * but the type must be a sub-topic type.
     */
    @ApiOperation(value = "Add new sub-topic under topic and topic category ")
    @PostMapping(value = "/{topicCategory}/{id}/sub-topic", consumes = "application/json")
    public ResponseEntity addSubTopicUnderTopicByTopicCategory(@PathVariable String id, @PathVariable String topicCategory,
                                                               @Valid @RequestBody TopicPostData topicPostData, BindingResult bindingResult)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Validate topic category
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            System.out.println("adding sub topic");
            // The parent topic fixes project, folder and category of the new sub-topic.
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            System.out.println("for topic " + topic.getKey());
            // Adding a sub-topic needs MANAGE_ for the category.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // SubTopic type validation
            TopicType topicType = topicTypeService.get(UUID.fromString(topicPostData.getTopicTypeId()));
            if (topicType == null) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            System.out.println("topic type ST " + topicType.getName());
            // Stored form of the category name used to compare with the type's category.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            System.out.println("topic category  " + categoryName);
            // Validate screen with topic type
            ProjectMenuTopicCategoryScreen usedScreen = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategory(topic.getTopicCategory().getName()).getProjectMenuTopicCategoryScreens().stream()
                    .filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);

            // The type must be a SUB_ type, belong to the parent's category and to the path's
            // category, and have a visible screen.
            if (!topicType.getTopicTypeCategory().getName().contains("SUB_")
                    || !topicType.getTopicCategory().isEqualTo(topic.getTopicCategory())
                    || !topicType.getTopicCategory().getName().equalsIgnoreCase(categoryName)
                    || usedScreen == null || !usedScreen.isVisible()) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Required topic field validation
            List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields().stream()
                    .filter(TopicField::isRequired).map(AbstractEntity::getId).collect(Collectors.toList());

            // Every required visible field of the screen must be among the submitted ids.
            if (!topicPostData.getTopicFields().stream()
                    .map(TopicItemFieldValueData::getFieldId)
                    .map(UUID::fromString).collect(Collectors.toList())
                    .containsAll(requiredFields)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
            }
            // Bean validation errors are reported as INVALID_HEIGHT, as in the topic create
            // endpoint.
            if (bindingResult.hasErrors()) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);
            }

            // Topic fields validation
            Iterator<TopicItemFieldValueData> iterator = topicPostData.getTopicFields().iterator();
            // All fields are checked before saveNewSubTopic runs, so a rejected request saves
            // nothing.
            while (iterator.hasNext()) {
                TopicItemFieldValueData fieldValueData = iterator.next();
                if (QacoverageUtils.isNullOrEmpty(fieldValueData.getFieldId())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
                if (topicField == null || !QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField)) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                if (topicField.isRequired()
                        && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
                }
                if (!checkTopicFieldUsed(topicField, usedScreen, topic.getProject(), fieldValueData)) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                }
            }
            System.out.println("start saving ");
            // Saves the sub-topic and writes SUB_TOPIC_ADD history on the parent.
            Topic newSubTopic = saveNewSubTopic(connectedUser, topic, topicType, topicPostData.getTopicFields());
            // Creation date set on the returned entity for the response; not saved again here.
            newSubTopic.setCreatedAt(new Timestamp(new Date().getTime()));
            // Looks up the screen by the parent topic's type among all category screens of the
            // project menu; its visible fields shape the returned item.
            TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategoryScreens().stream()
                    .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                    .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst()
                    .orElse(null);
            List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
            // Built in sub-task mode with the parent screen's fields and no list view columns.
            return new ResponseEntity(buildTopicDataItem(newSubTopic, connectedUser, true, true, topicFields, List.of(), true), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            System.out.println("EXCEPTION> " + exception.getMessage());
            System.out.println("EXCEPTION> " + exception.getLocalizedMessage());
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        } catch (DataTruncationException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * PATCH moving a sub-topic under another parent topic, appending it at the end of the new
     * parent's sub-topics.
     */
    @ApiOperation(value = "Move sub-topic to topic and topic category ")
    @PatchMapping(value = "/{topicCategory}/move/sub-topic/{id}", consumes = "application/json")
    public ResponseEntity moveSubTopicToTopicByTopicCategory(@PathVariable String id, @PathVariable String topicCategory,
                                                             @RequestBody MoveSubTopicData moveSubTopicData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Validate topic category
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            // The sub-topic being moved; a missing one gives 404.
            Topic subTopic = topicService.get(UUID.fromString(id));
            if (subTopic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The user must manage the category in the sub-topic's current project.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, subTopic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(subTopic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // new parent topic validation
            Topic targetTopic = topicService.get(UUID.fromString(moveSubTopicData.getTopicId()));
            if (targetTopic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            ResponseEntity targetAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, targetTopic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(targetTopic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

            if (targetAccountValidity != null) {
                return targetAccountValidity;
            }
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // The new parent must be of the same category as the current parent, and the
            // sub-topic's stored category must equal the path's stored name exactly.
            if (!targetTopic.getTopicCategory().isEqualTo(subTopic.getParentTopic().getTopicCategory())
                    || !categoryName.equals(subTopic.getTopicCategory().getName())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
            // Update subTopic order
            reorderSubTopicsAfterDelete(subTopic);
            subTopic.setParentTopic(targetTopic);
            // Appended at the end: if the target's last sub-topic order is 3, the moved sub-topic
            // gets 4.
            subTopic.setOrder(topicService.getLastTopicOrderByParentTopic(targetTopic) + 1);
            topicService.save(subTopic);
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.SUB_TOPIC_MOVED.name()), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * POST creating a new version of a topic; the body returns the new version number.
     */
    @ApiOperation(value = "Increment topic version")
    @PostMapping(value = {"/increment/{id}/{topicCategory}"})
    public ResponseEntity incrementTopicVersion(@PathVariable String id, @PathVariable String topicCategory) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Validate topic category
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        Topic topic;
        try {
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Versioning needs MANAGE_ for the category.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // a topic already added in a sprint cannot be incremented
            if (!topic.getTopicSelectedSprints().isEmpty()) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.CANNOT_INCREMENT_TOPIC_ADDED_IN_SPRINT.name()), HttpStatus.UNAUTHORIZED);

            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The version currently flagged as last loses the flag before incrementVersion produces
        // the new version.
        Topic lastTopic = topicService.getlastVersionIncremented(topic);
        lastTopic.setLastVersion(false);
        topicService.save(lastTopic);
        // topic now refers to the entity returned by incrementVersion, whose version is reported.
        topic = topicService.incrementVersion(topic);
        HashMap<String, Integer> returnedData = new HashMap<>();
        returnedData.put("version", topic.getVersion());
        return new ResponseEntity(returnedData, HttpStatus.CREATED);
    }

    /**
     * PATCH the field values of one topic; each submitted field is checked and patched in turn,
     * then the topic is returned with its screen fields.
     */
    @ApiOperation(value = "Edit topic by id and topic category ")
    @PatchMapping(value = "/{id}/{topicCategory}", consumes = "application/json")
    public ResponseEntity editTopicByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory, @Valid @RequestBody TopicPatchData topicPatchData, BindingResult bindingResult) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        /** Get connected user details */
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        try {
            /** Check if the provided topic already exists */
            Topic topic = topicService.get(UUID.fromString(id));

            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // Stored form of the category name for the category check below.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

            List<String> privs = Arrays.asList("MANAGE_".concat(topicCategory.toUpperCase()));

            // When the condition holds, EDIT_TEST_CASE_UNDER_TEST_RUN is accepted alongside
            // MANAGE_ for the category.
            if (categoryName.equalsIgnoreCase("TEST_CASE") || categoryName.equalsIgnoreCase(LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId())))
                privs = Arrays.asList("MANAGE_".concat(topicCategory.toUpperCase()), "EDIT_TEST_CASE_UNDER_TEST_RUN");

            /** Check if connected user is authorized to edit the topic -> user associated to the topic account */
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), privs);

            if (userAccountValidity != null) return userAccountValidity;

            /***** Step 3: check allowed category *****/
            /** Check if the provided topic and topic category are the same */
            if (!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            /***** Step 4: Get topic screen *****/
            ProjectMenuTopicCategoryScreen usedScreen = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategory(topic.getTopicCategory().getName()).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).findFirst().orElse(null);

            /***** Step 5: Verify patch data *****/
            /** Check bindingResult */
            if (bindingResult.hasErrors())
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);

            /** Check if topic patch data is valid */
            for (TopicItemFieldValueData fieldValueData : topicPatchData.getTopicFields()) {
                /** Check if every field exists */
                TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
                /** Check if every field linked with the screen used by the topic type used can be patched
                 * Check if a required field should be patched -> patched value should not be null
                 */
                if (topicField == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                // Fields of another screen cannot be patched on this topic.
                if (!QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                // A required field cannot be cleared by sending an empty value list.
                if (topicField.isRequired() && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty()))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);

                /** Check if the given field can be used with the used screen */
                if (!checkTopicFieldUsed(topicField, usedScreen, topic.getProject(), fieldValueData))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                /** If the topic field type is sprint list, check if the topic is already added to a completed sprint */
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
                    // Only the first submitted sprint id is considered for the completed-sprint
                    // check.
                    if (!fieldValueData.getFieldValues().isEmpty()) {
                        // Looks for a sprint link of this topic in a sprint other than the chosen
                        // one; a topic already placed in a completed sprint cannot be moved to
                        // another.
                        SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topic, sprintService.get(UUID.fromString(fieldValueData.getFieldValues().get(0))));

                        if (existingSprintTopic != null) {
                            // Only a COMPLETED sprint blocks; a link in an open sprint is replaced
                            // later by patchTopicValues.
                            if (existingSprintTopic.getSprint().getStatus().equalsIgnoreCase(SprintStatuses.COMPLETED.name()))
                                return new ResponseEntity(new MessageResponseData(SprintControllerResponseMessages.TOPIC_ALREADY_ADDED_UNDER_ANOTHER_SPRINT_COMPLETED.name()), HttpStatus.UNAUTHORIZED);
                        }
                    }
                }
                /** Everything is fine -> patch the topic values */
                patchTopicValues(topic, fieldValueData, connectedUser);
            }

            /***** Step 6: Return patched topic *****/
            List<TopicField> topicFields = usedScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields();

            // Built as a detail item (not listing), with every visible field of the topic's
            // screen.
            TopicData returnedData = buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false);

            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            // Fields are patched as the loop validates them, so an error on a later field is
            // returned after earlier fields were already written.
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        } catch (DataTruncationException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * PATCH the same field values onto many topics, given by ids, by "all" in a folder, or by
     * "all" with folder "all" for the whole project; the work is handed to topicBulkEditBean.
     */
    @ApiOperation(value = "Edit multiple topics by ids and topic category ")
    @PatchMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}", consumes = "application/json")
    public ResponseEntity editMultipleTopicByIdsAndTopicCategory(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId, @Valid @RequestBody TopicPatchData topicPatchData, BindingResult bindingResult) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        /** Get connected user details */
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        // Stored form of the category name, needed both for the "all" queries and the category
        // check.
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

        // An absent or empty id list is refused before anything is loaded.
        if (topicPatchData.getTopicIds() == null || topicPatchData.getTopicIds().isEmpty())
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        // Declared outside the try so the catch blocks can mark the saved status FAILED.
        TopicBulkEditStatus status = null;
        try {
            List<Topic> topics = new ArrayList<>();

            /** Check if the provided topics already exist, if not return topic not found */
            List<String> ids = topicPatchData.getTopicIds();

            // The literal "all" in the id list switches from explicit ids to every topic of a
            // folder or of the project.
            if (!ids.contains("all")) {
                for (String id : ids) {
                    Topic topic = topicService.get(UUID.fromString(id));

                    if (topic == null)
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                    topics.add(topic);
                }
            } else if (folderId.equals("all")) {
                Project project = projectService.get(UUID.fromString(projectId));

                if (project == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                // Folder "all": every topic of the category in the project.
                topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
            } else {
                TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));

                if (topicFolder == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                // A specific folder: the topics held by that folder.
                topics = topicFolder.getTopics();
            }

            /***** Step 1: check allowed category *****/
            /** Check if the provided topic and topic category are the same */
            if (!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            /** Check if the provided topics have the same project */
            if (topics.stream().map(Topic::getProject).map(AbstractEntity::getId).distinct().count() > 1)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.DIFFERENT_TOPIC_PROJECT_GIVEN.name()), HttpStatus.UNAUTHORIZED);

            // The shared project is used for the screen, authorization and status row below.
            Project project = topics.get(0).getProject();

            /** Check if the provided topics have the same screen */
            if (topics.stream().map(item -> getProjectMenuScreen(project, categoryName, item).getTopicTypeScreen().getTopicScreen()).distinct().count() > 1)
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.DIFFERENT_TOPIC_SCREEN_GIVEN.name()), HttpStatus.UNAUTHORIZED);

            /** Check if connected user is authorized to patch topic -> user associated to the topic project */
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_".concat(topicCategory.toUpperCase())));

            if (userAccountValidity != null) return userAccountValidity;

            /***** Step 2: Verify patch data *****/
            /** Check bindingResult */
            if (bindingResult.hasErrors())
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);

            /** Check screen */
            ProjectMenuTopicCategoryScreen usedScreen = getProjectMenuScreen(project, categoryName, topics.get(0));

            /** If a topic type has been given, Check if topic type belongs to the given category and that the topic type contains the same screen as the patched topics */
            if (topicPatchData.getTopicTypeId() != null && !topicPatchData.getTopicTypeId().isEmpty()) {
                // A malformed type id throws and gives INVALID_DATA.
                TopicType topicTypeToPatch = topicTypeService.get(UUID.fromString(topicPatchData.getTopicTypeId()));

                // The new type must belong to the path's category and map to the same screen the
                // topics already use, so the patched fields stay valid.
                if (!topicTypeToPatch.getTopicCategory().getName().equalsIgnoreCase(categoryName) || !usedScreen.getTopicTypeScreen().getTopicScreen().isEqualTo(project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicTypeToPatch)).map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null)))
                    return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.UNAUTHORIZED_TOPIC_TYPE_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            /** Check if topic patch data is valid */
            for (TopicItemFieldValueData fieldValueData : topicPatchData.getTopicFields()) {
                /** Check if every field exists */
                TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));

                /** Check if every field linked with the screen used by the topic type used can be patched
                 * Check if a required field should be patched -> patched value should not be null
                 */
                if (topicField == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                if (!QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                if (topicField.isRequired() && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty()))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);

                /** Check if the given field can be used with the used screen */
                if (!checkTopicFieldUsed(topicField, usedScreen, project, fieldValueData))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            /***** Step 3: Patch topics in bulk *****/
            status = new TopicBulkEditStatus(TopicEditStatuses.IN_PROGRESS, project.getAccount());
            status = topicService.saveTopicEditStatus(status);

            /** Build TopicEditStatusData as response */
            TopicEditStatusData returnedData = new TopicEditStatusData();

            // The response shows the status as saved before patchMultipleTopics is called.
            if (status != null)
                returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());

            // Patching of all topics happens in topicBulkEditBean with the saved status row.
            topicBulkEditBean.patchMultipleTopics(topics, topicPatchData, connectedUser, status);

            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            // Marks the already saved status FAILED so a poller does not see it stuck IN_PROGRESS.
            if (status != null) {
                status.setStatus(TopicEditStatuses.FAILED);

                topicService.saveTopicEditStatus(status);
            }
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
            // Same FAILED marking when the database rejects a value.
            if (status != null) {
                status.setStatus(TopicEditStatuses.FAILED);

                topicService.saveTopicEditStatus(status);
            }
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

	/**
	 * POST checking that the chosen topics share one screen before a bulk edit; the same id rules
	 * as the bulk edit apply ("all" for a folder or the whole project).
	 */
	@ApiOperation(value = "check topic types for given topics ")
	@PostMapping("/{topicCategory}/project/{projectId}/folder/{folderId}/check-topic-screen")
	public ResponseEntity checkTopicScreenForTopics(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId,
                                                    @RequestBody TopicIdsData idsList) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
	    User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // Stored form of the category name for the queries and comparison.
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
            	LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        if (idsList.getTopicIds() == null || idsList.getTopicIds().isEmpty()) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            List<String> ids = idsList.getTopicIds();
            System.out.println(ids);
            List<Topic> topics = new ArrayList<>();
            // Explicit ids are loaded one by one; any missing topic gives 404.
            if (!ids.contains("all")) {
                for (String id : ids){
                    Topic topic = topicService.get(UUID.fromString(id));
                    if(topic == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics.add(topic);
                }
            } else {
                System.out.println("all topics");
                if(folderId.equals("all")) {
                    System.out.println("all folders");
                    Project project = projectService.get(UUID.fromString(projectId));
                    if(project == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    // Folder "all": every topic of the category in the project.
                    topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
                } else {
                    System.out.println("all topics under folder");
                    TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
                    if(topicFolder == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics = topicFolder.getTopics();
                }
            }

            // The first topic must be of the path's category.
            if(!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Topics spread over several projects are refused.
            if(topics.stream().map(Topic::getProject).map(AbstractEntity::getId).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.DIFFERENT_TOPIC_PROJECT_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            Project project = topics.get(0).getProject();

            System.out.println("size "+topics.size());
            // Screens are compared by id here; more than one distinct id gives
            // DIFFERENT_TOPIC_SCREEN_GIVEN.
            if(topics.stream().map(item -> getProjectMenuScreen(project,categoryName, item).getTopicTypeScreen().getTopicScreen().getId()).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.DIFFERENT_TOPIC_SCREEN_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            // Authorization is checked last, on the shared project.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Success body is the plain message name, not a MessageResponseData object.
            return new ResponseEntity<>(TopicTypeControllerResponseMessages.SAME_TOPIC_SCREEN_GIVEN.name(), HttpStatus.OK);


        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * POST checking whether the chosen topics can have their topic type changed together; on
     * success it returns the shared topic type screen id.
     */
    @ApiOperation(value = "check topic types for given topics ")
    @PostMapping("/{topicCategory}/project/{projectId}/folder/{folderId}/check")
    public ResponseEntity checkTopicTypeScreenForTopics(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId,
                                                    @RequestBody TopicIdsData idsList) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // Stored form of the category name for the queries and comparison.
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        if (idsList.getTopicIds() == null || idsList.getTopicIds().isEmpty()) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        try {
            List<String> ids = idsList.getTopicIds();
            List<Topic> topics = new ArrayList<>();
            // Explicit ids, or "all" expanded to the folder's or project's topics, as in the other
            // bulk endpoints.
            if (!ids.contains("all")) {
                for (String id : ids){
                    Topic topic = topicService.get(UUID.fromString(id));
                    if(topic == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics.add(topic);
                }
            } else {
                if(folderId.equals("all")) {
                    Project project = projectService.get(UUID.fromString(projectId));
                    if(project == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
                } else {
                    TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
                    if(topicFolder == null) {
                        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics = topicFolder.getTopics();
                }
            }

            if(!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            if(topics.stream().map(Topic::getProject).map(AbstractEntity::getId).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.DIFFERENT_TOPIC_PROJECT_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            Project project = topics.get(0).getProject();

            // Here topics must share the same topic type screen, compared by its id, which is
            // stricter than sharing the underlying screen.
            if(topics.stream().map(item -> getProjectMenuScreen(project,categoryName, item).getTopicTypeScreen().getId()).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.DIFFERENT_TOPIC_SCREEN_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            // Topics with external links, or with topic links in either direction, are refused.
            if(topics.stream().anyMatch(item -> !item.getAzureLinks().isEmpty() || !item.getJiraLinks().isEmpty() || !item.getTopicTopicLinksForLinked().isEmpty() || !item.getTopicTopicLinksForLinker().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPICS_LINKED.name()), HttpStatus.UNAUTHORIZED);
            }

            // Topics placed in any sprint are refused.
            if(topics.stream().anyMatch(item -> !item.getTopicSelectedSprints().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPICS_ADDED_TO_SPRINT.name()), HttpStatus.UNAUTHORIZED);
            }

            // Test runs that already contain test cases are refused; the raw path category is
            // compared, so no hashing is needed.
            if(topicCategory.toUpperCase().equals("TEST_RUN") && topics.stream().anyMatch(item -> !item.getTestRunTestCases().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TEST_RUN_CONTAINS_TEST_CASES.name()), HttpStatus.UNAUTHORIZED);
            }

            // Test cases already used in at least one test run are refused.
            if(topicCategory.toUpperCase().equals("TEST_CASE") && topics.stream().anyMatch(item -> testRunTestCaseService.countAllByTestCase(item) > 0) ) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TEST_CASE_ADDED_TO_TEST_RUN.name()), HttpStatus.UNAUTHORIZED);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // The returned topicTypeScreenId is taken from the first topic, which the checks above
            // show is shared by all.
            LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
            returnedData.put("topicTypeScreenId", getProjectMenuScreen(project,categoryName, topics.get(0)).getTopicTypeScreen().getId().toString());
            returnedData.put("message", TopicTypeControllerResponseMessages.SAME_TOPIC_SCREEN_GIVEN.name());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);


        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

	/**
	 * PATCH moving uploaded files from a project's temporary folder into a topic's attachments and
	 * rewriting their URLs in the named fields; returns the last rewritten rich text value.
	 */
	@ApiOperation(value = "Update topic attachment by id and media ids")
	@PatchMapping(value = "/{id}/attachments", consumes = "application/json")
	public ResponseEntity updateTopicAttachmentsById(@PathVariable String id, @RequestBody List<TopicPatchMediaData> topicPatchMediaData) throws IOException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        String newValue;

        // check topic
        try {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // Only an account-level check is made here; no category privilege is required.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topic.getProject().getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // FTP failures surface as IOException, which this method declares instead of catching.
            newValue = patchTopicMedia(topic, topicPatchMediaData, connectedUser);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // newValue is null when no rich text field was rewritten, for example when only comments
        // were updated or nothing uploaded.
        Map<String, String> newRichTextFieldContent = new HashMap<>() ;
        newRichTextFieldContent.put("newValue", newValue);

        return new ResponseEntity<>(newRichTextFieldContent, HttpStatus.OK);
	}

	/**
	 * PATCH setting the status of one topic; the body returns the chosen status value with its
	 * titles and icon.
	 */
	@ApiOperation(value = "Edit topic status by id and topic category ")
    @PatchMapping(value = "/{id}/{topicCategory}/status", consumes = "application/json")
    public ResponseEntity editTopicStatusByIdAndTopicCategory(@PathVariable String id,
                                                              @PathVariable String topicCategory,
                                                              @RequestBody TopicStatusPatchData topicStatusPatchData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException{
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // check topic
        Topic topic;
        try {
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // Changing the status needs MANAGE_ for the category.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Stored form of the category name for the category check.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
            		LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if(!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName)) {

                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            }

            // The status id must be present and point to an existing status; a malformed id ends
            // in INVALID_DATA.
            if (topicStatusPatchData.getTopicStatusId() == null || topicFieldStatusService.get(UUID.fromString(topicStatusPatchData.getTopicStatusId())) == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // patch topic status
        TopicFieldStatusListValue topicFieldStatusValue = patchTopicStatus(topic, topicStatusPatchData);

        // The response reuses buildTopicFieldStatusData, the same builder the listing uses for
        // status cells.
        TopicFieldStatusValueData returnedData = new
        		TopicFieldStatusValueData(topicFieldStatusValue.getId().toString(),buildTopicFieldStatusData(topicFieldStatusValue.getTopicFieldStatus(), connectedUser), topicFieldStatusValue.getOrder());

        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * PATCH validating a topic type change for one topic; it answers TOPIC_UPDATED when every
     * check passes.
     */
    @ApiOperation(value = "Edit topic type by topic id and topic category ")
    @PatchMapping(value = "/{id}/{topicCategory}/change-topic-type", consumes = "application/json")
    public ResponseEntity editTopicTypeByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory,
                                                            @RequestBody TopicPatchTypeData topicPatchTypeData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // An empty type id is refused before any lookup.
        if (QacoverageUtils.isNullOrEmpty(topicPatchTypeData.getTopicTypeId())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Needs MANAGE_ for the category in the topic's project.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            TopicType topicType = topicTypeService.get(UUID.fromString(topicPatchTypeData.getTopicTypeId()));
            if (topicType == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Outside SaaS licenses, category names are stored hashed with the machine id
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // Both the topic and the new type must belong to the path's category.
            if (!topic.getTopicCategory().getName()
                    .equalsIgnoreCase(categoryName)
                    || !topicType.getTopicCategory().getName()
                    .equalsIgnoreCase(categoryName)) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // The project menu must assign a screen to the new type in this category, otherwise
            // WRONG_TOPIC_TYPE_USED.
            ProjectMenuTopicCategoryScreen newScreen = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategory(categoryName)
                    .getProjectMenuTopicCategoryScreens().stream()
                    .filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType))
                    .findFirst().orElse(null);
            if (newScreen == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicControllerResponseMessages.WRONG_TOPIC_TYPE_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }
            ProjectMenuTopicCategoryScreen usedScreen = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategory(categoryName)
                    .getProjectMenuTopicCategoryScreens().stream()
                    .filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType))
                    .findFirst().orElse(null);
            if (usedScreen != null && newScreen.getTopicTypeScreen().getTopicScreen().isEqualTo(usedScreen.getTopicTypeScreen().getTopicScreen())) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicControllerResponseMessages.TOPIC_TYPE_SCREEN_MISMATCH_USED_SCREEN.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * DELETE one or more topics, given as ids or as "all" in a folder or project; returns the
     * refreshed folder tree.
     */
    @ApiOperation(value = "Delete topic")
    @DeleteMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}", produces = "application/json")
    public ResponseEntity deleteTopic(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId,
                                      @RequestBody TopicIdsData idsList)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // Stored form of the category name, used for the "all" query, the service delete call and
        // the response tree.
        final String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        Project project = null;
        List<String> ids = idsList.getTopicIds();
        // "all" is expanded to the real ids first, so the loop below treats both cases the same
        // way.
        if (ids.contains("all")) {
            List<Topic> topics = new ArrayList<>();
            if (folderId.equals("all")) {
                project = projectService.get(UUID.fromString(projectId));
                if (project == null) {
                    return new ResponseEntity<>(new MessageResponseData(
                            TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
            } else {
                TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
                if (topicFolder == null) {
                    return new ResponseEntity<>(new MessageResponseData(
                            TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                topics = topicFolder.getTopics();
            }
            ids = topics.stream()
                    .map(item -> item.getId().toString())
                    .collect(Collectors.toList());
            System.out.println("ids to delete : " + ids);
        }
        try {
            // Topics are checked and deleted one at a time, so an error on a later id leaves
            // earlier ones deleted.
            for (String id : ids) {
                Topic topic = topicService.get(UUID.fromString(id));
                if (topic == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                // Each topic is authorized on its own project, since explicit ids may come from
                // several projects.
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                        Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
                if (userAccountValidity != null)
                    return userAccountValidity;

                // A topic placed in a sprint is taken out first: removed from its sprint list, the
                // sprint order gap closed while the link still exists, its sprint history deleted,
                // then the link itself.
                SprintTopic sprintTopic = sprintService.getTopicSprintByTopic(topic);
                if (sprintTopic != null) {
                    topic.removeTopicFieldSprint(sprintTopic);
                    this.reorderTopicsAfterDelete(sprintTopic);
                    sprintService.deleteSprintHistorizationByTopic(topic);
                    sprintService.deleteSprintTopic(sprintTopic);
                }
                // The project of the last deleted topic is the one whose folder tree is returned.
                project = topic.getProject();
                // Siblings after this topic move up one position before the topic is deleted.
                this.reorderTopicsAfterDelete(topic);
                // The service receives the stored category name together with the topic.
                topicService.delete(topic, categoryName);
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        } catch (DataIntegrityViolationException e) {
            e.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.TOPIC_USED.name()), HttpStatus.UNAUTHORIZED);
        } catch (IOException e) {
            e.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The refreshed tree shows updated topic counts per folder.
        return new ResponseEntity<>(this.buildTopicFoldersList(project, topicCategoryService.getTopicCategoryByName(categoryName), connectedUser), HttpStatus.OK);
    }

    /**
     * PATCH moving topics to another folder; every topic is checked first, then the move runs
     * against a saved status row whose id is returned.
     */
    @ApiOperation(value = "Move topic to another Folder/Project")
    @PatchMapping(value = "/move/{topicCategory}/project/{projectId}/folder/{folderId}", produces = "application/json")
    public ResponseEntity moveTopicToAnotherFolderOrProject(@PathVariable String topicCategory, @PathVariable String folderId,
                                                            @PathVariable String projectId,
                                                            @RequestBody MoveTopicData moveTopicData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // A destination folder and a topic id list are both required.
        if (QacoverageUtils.isNullOrEmpty(moveTopicData.getFolderId()) || moveTopicData.getTopicsIds() == null) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Stored form of the category name used by the "all" project query.
        final String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

        try {
            TopicFolder destFolder = topicFolderService.get(UUID.fromString(moveTopicData.getFolderId()));
            if (destFolder == null) {
                return new ResponseEntity<>(new MessageResponseData(
                        TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The source project only matters when the topics are selected with "all" over the
            // whole project.
            Project fromProject = projectService.get(UUID.fromString(projectId));

            List<Topic> topics = new ArrayList<>();
            if (moveTopicData.getTopicsIds().contains("all")) {
                if (folderId.equals("all")) {
                    if (fromProject == null) {
                        return new ResponseEntity<>(new MessageResponseData(
                                TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics = topicService.getAllTopicsByProjectAndCategory(fromProject, topicCategoryService.getTopicCategoryByName(categoryName));
                } else {
                    TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
                    if (topicFolder == null) {
                        return new ResponseEntity<>(new MessageResponseData(
                                TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics = topicFolder.getTopics();
                }
                // "all" is replaced in the request object by the real ids, so the checks and the
                // move see explicit ids.
                moveTopicData.setTopicsIds(topics.stream()
                        .map(item -> item.getId().toString())
                        .collect(Collectors.toList()));
            }
            // Every topic is checked before any is moved; the first failure is returned and
            // nothing moves.
            ResponseEntity checkTopicsToMoveResponse = this.checkTopicsToMove(moveTopicData.getTopicsIds(), destFolder, connectedUser, topicCategory);
            if (checkTopicsToMoveResponse != null) {
                return checkTopicsToMoveResponse;
            }
            // The status starts IN_PROGRESS with zero moved topics; /move/status/{id} reports its
            // progress.
            TopicMoveStatus moveTopicStatus = topicService.saveTopicMoveStatus(new TopicMoveStatus(TopicMoveStatuses.IN_PROGRESS, 0));
            this.moveTopicsToAnotherFolder(connectedUser, moveTopicData.getTopicsIds(), destFolder, moveTopicStatus);
            HashMap<String, Object> returnedData = new HashMap<>();
            returnedData.put("topicMoveStatusId", moveTopicStatus.getId().toString());
            // The response reports the counter as it was when the response was built.
            returnedData.put("movedTopicsNumber", moveTopicStatus.getMovedTopicsNumber());
            returnedData.put("topicMoveStatus", moveTopicStatus.getStatus().name());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * PATCH placing a topic first in its folder, or right after another topic of the same folder,
     * shifting the others.
     */
    @ApiOperation(value = "Reorder topic")
    @PatchMapping(value = "/reorder/{id}/{topicCategory}", produces = "application/json")
    public ResponseEntity reorderTopic(@PathVariable String id, @PathVariable String topicCategory,
                                       @RequestBody MoveTopicData moveTopicData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Reordering needs MANAGE_ for the category.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            // The special value "first" puts the topic at order 1.
            if (moveTopicData.getAfter().equalsIgnoreCase("first")) {
                this.reorderTopicsAfterMoveToFirst(topic);
            } else {
                Topic afterTopic = topicService.get(UUID.fromString(moveTopicData.getAfter()));
                if (afterTopic == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                // Both topics must share a folder since orders are counted per folder.
                if (!afterTopic.getFolder().isEqualTo(topic.getFolder())) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_MISMATCH.name()),
                            HttpStatus.BAD_REQUEST);
                }
                // A topic moving down takes the target's place and the topics between shift up; a
                // topic moving up lands just after the target and the topics between shift down.
                if (topic.getOrder() < afterTopic.getOrder()) {
                    this.reorderTopicsDownMove(topic, afterTopic);
                } else {
                    this.reorderTopicsUpMove(topic, afterTopic);
                }
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_MOVED.name()), HttpStatus.OK);
    }

    /**
     * GET one topic by account, key and version, returned with every visible field of its screen.
     */
    @ApiOperation(value = "Get topic by key and version, topicCategory and account")
    @GetMapping(value = "/{accountName}/{topicCategory}/{key}/{version}", produces = {"application/json"})
    public ResponseEntity getTopicByAccountAndKeyVersionAndTopicCategory(@PathVariable String accountName,
                                                                         @PathVariable String topicCategory,
                                                                         @PathVariable String key,
                                                                         @PathVariable int version) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        // The account in the path must exist before the category and topic lookups.
        Account account = accountService.getByName(accountName);
        if (account == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ?
                topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory,
                licenseConfig.getOriginalMachineId());

        // The category must be enabled for the account.
        if (!account.topicCategoriesContains(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        // Key and version identify one topic inside the named account.
        Topic topic = topicService.getByKeyAndVersionAndAccountName(key, version, accountName);

        if (topic == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        // Either MANAGE_ or VIEW_ for the category is passed to the check.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                topic.getProject().getAccount(),
                projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

        if (userAccountValidity != null)
            return userAccountValidity;

        if (!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        // A topic with private users is only returned to users for whom isPrivateFor is true.
        if (!topic.getTopicPrivateUsers().isEmpty()) {
            if (!topic.isPrivateFor(connectedUser))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
        }
        // The screen is found among all category screens of the project menu by the topic's type.
        TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).
                map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);
        List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
        TopicData returnedData;
        try {
            // Any error while building the item surfaces as MisconfigurationException with its own
            // status.
            returnedData = (buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false));
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * GET the key and version of the neighbouring topic (NEXT or PREVIOUS), skipping topics
     * private to others; folder=all walks across folders.
     */
    @ApiOperation(value = "Get next/previous topic")
    @GetMapping(value = {"/{id}/position/{position}"}, produces = {"application/json"})
    public ResponseEntity getNextOrPreviousByTopicId(@PathVariable String id,
                                                     @PathVariable String position,
                                                     @RequestParam(required = false) String folder) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Topic topic;
        Topic nextTopic;
        try {
            topic = topicService.get(UUID.fromString(id));

            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // The stored category name is turned back into the enum name so privilege names like
            // MANAGE_TEST_CASE can be built.
            String categoryName = topic.getTopicCategory().getName().toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                // Under ON_PREMISE the stored name is hashed, so each enum value is hashed with
                // the machine id and compared until one matches.
                for (com.ralvetro.qacoverage.persistence.enums.TopicCategories category : TopicCategories.values()) {
                    if (categoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        categoryName = category.name();
                    }
                }
            }
            // Without the super administrator flag, the user's role on the project must carry
            // MANAGE_ or VIEW_ for the category.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()).getUserProjectRole(), Arrays.asList("MANAGE_" + categoryName, "VIEW_" + categoryName)))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);

            // Expired accounts are refused for everyone except super administrators.
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topic.getAccount()))
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);

            // Only NEXT and PREVIOUS are accepted, ignoring case.
            if (!position.equalsIgnoreCase("NEXT") && !position.equalsIgnoreCase("PREVIOUS"))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            if (!topic.getTopicPrivateUsers().isEmpty()) {
                if (!topic.isPrivateFor(connectedUser))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        LinkedHashMap<String, Object> returnedData = new LinkedHashMap<>();
        boolean isAccessible = false;
        // Skip topics that are private to other users
        while (!isAccessible) {
            // With folder=all, the service finds the neighbour across folders; otherwise it is the
            // topic with order one above or below in the same folder.
            if (folder != null && folder.equalsIgnoreCase("all")) {
                if (position.equalsIgnoreCase("PREVIOUS"))
                    nextTopic = topicService.getPreviousTopic(topic);
                else
                    nextTopic = topicService.getNextTopic(topic);
            } else {

                // In-folder neighbour: order 5 looks for 6 when going next and 4 when going
                // previous.
                int nextOrder = topic.getOrder() + 1;
                if (position.equalsIgnoreCase("PREVIOUS"))
                    nextOrder = topic.getOrder() - 1;
                nextTopic = topicService.getTopicByTopicFolderAndOrder(topic.getFolder(), nextOrder);
            }
            // Keys are written only when a neighbour exists, so with no neighbour at all the body
            // is an empty object.
            if (nextTopic != null) {
                returnedData.put("topicKey", nextTopic.getKey());
                returnedData.put("topicVersion", nextTopic.getVersion());
            }
            // The loop stops at the end of the sequence or at the first topic the user may see.
            if (nextTopic == null || nextTopic.getTopicPrivateUsers().isEmpty() || nextTopic.isPrivateFor(connectedUser)) {
                isAccessible = true;
            }
            // The next pass starts from the neighbour just found.
            topic = nextTopic;
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * GET one topic by id, returned with every visible field of its screen.
     */
    @ApiOperation(value = "Get topic by id, topicCategory ")
    @GetMapping(value = "/{id}/{topicCategory}", produces = {"application/json"})
    public ResponseEntity getTopicByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Topic topic;
        try {
            topic = topicService.get(UUID.fromString(id));
            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Either MANAGE_ or VIEW_ for the category is passed to the check.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Stored form of the category name for the category comparison.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
                    licenseConfig.getOriginalMachineId());
            if (!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
            // Private topics are only returned to users for whom isPrivateFor is true.
            if (!topic.getTopicPrivateUsers().isEmpty()) {
                if (!topic.isPrivateFor(connectedUser))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Screen of the topic's type among all category screens of the project menu.
        TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).
                map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);
        List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
        TopicData returnedData;
        try {
            // Detail item, not a listing row, with no list view columns.
            returnedData = buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false);

        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * GET every version number of a topic key inside an account.
     */
    @ApiOperation(value = "Get topic versions by key , topicCategory and account")
    @GetMapping(value = "/{accountName}/{topicCategory}/{key}/allVersions", produces = {"application/json"})
    public ResponseEntity getTopicVersionsByAccountAndKeyAndTopicCategory(@PathVariable String accountName, @PathVariable String topicCategory, @PathVariable String key) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Account account = accountService.getByName(accountName);

        if (account == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                LicenseValuesCryptor.sha1Encode(topicCategory,
                licenseConfig.getOriginalMachineId());
        if (!account.topicCategoriesContains(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        // All versions share the key; the first one stands for the set in the checks below.
        List<Topic> topics = topicService.getListByKeyAndAccountName(key, accountName);

        if (topics.isEmpty())
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                topics.get(0).getProject().getAccount(),
                projectService.getAssignedUserByProjectAndUser(topics.get(0).getProject().getId(), connectedUser.getId()),
                Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

        if (userAccountValidity != null)
            return userAccountValidity;

        if (!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        HashMap<String, Integer[]> returnedData = new HashMap<>();
        // Versions are listed in the order the service returns the topics.
        returnedData.put("versions", topics.stream().map(Topic::getVersion).toArray(Integer[]::new));
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * DELETE sub-topics given as a comma-separated id list in the ids query parameter.
     */
    @ApiOperation(value = "Delete sub topic")
    @DeleteMapping(value = {"/{topicCategory}/sub-topic"}, produces = {"application/json"})
    public ResponseEntity deleteSubTopic(@RequestParam(required = true) String ids,
                                         @PathVariable String topicCategory) throws InvalidKeyException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        // "a,b" gives two ids; each is processed and deleted before the next is read.
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {
            try {
                // A missing or malformed id stops the loop, leaving earlier sub-topics deleted.
                Topic subTopic = topicService.get(UUID.fromString(id));
                if (subTopic == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                        subTopic.getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(subTopic.getProject().getId(), connectedUser.getId()),
                        Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

                if (userAccountValidity != null)
                    return userAccountValidity;
                // Sibling sub-topics after this one move up one position before it is deleted.
                this.reorderSubTopicsAfterDelete(subTopic);
                String categoryName = (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                        LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
                        licenseConfig.getOriginalMachineId()));
                // The service receives the stored category name, computed per id.
                topicService.delete(subTopic, categoryName);
                // The history entry goes on the parent topic and names the deleted sub-topic by
                // key.
                topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, subTopic.getParentTopic(), TopicFieldHistoryActions.SUB_TOPIC_DELETE.name(), subTopic.getKey()));

            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            } catch (DataIntegrityViolationException e) {
                // A sub-topic still referenced elsewhere fails the database constraint and is
                // reported as SUB_TOPIC_USED.
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.SUB_TOPIC_USED.name()), HttpStatus.UNAUTHORIZED);
            } catch (IOException e) {
                e.printStackTrace();
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
        }
        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Clone a list of topics into other topics
     */
    @ApiOperation(value = "Clone topic using given options")
    @PostMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}/clone", produces = "application/json")
    public ResponseEntity cloneTopic(
            @PathVariable String topicCategory, @PathVariable String projectId,
            @PathVariable String folderId, @RequestBody TopicCloneData topicCloneData)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        // Declared here so both the "all" expansion and the destination lookup can assign them.
        TopicFolder topicFolder, destTopicFolder;
        List<Topic> topics = new ArrayList<>();

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(
                    TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // A destination folder is required.
        if (QacoverageUtils.isNullOrEmpty(topicCloneData.getDestinationFolder())) {
            return new ResponseEntity(new MessageResponseData(
                    TopicTypeControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        try {
            destTopicFolder = topicFolderService.get(UUID.fromString(topicCloneData.getDestinationFolder()));
            if (destTopicFolder == null) {
                return new ResponseEntity(new MessageResponseData(
                        TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // The user must manage the category in the destination project before any source topic
            // is read.
            Project destProject = destTopicFolder.getProject();
            ResponseEntity destinationAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    destProject.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(destProject.getId(),
                            connectedUser.getId()),
                    Arrays.asList(
                            "MANAGE_"
                                    + topicCategory.toUpperCase()));
            if (destinationAccountValidity != null) {
                return destinationAccountValidity;
            }

            // Stored form of the category name used by the project-wide query.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                    ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            Project project = null;
            // An absent or empty id list is refused in the else branch below.
            if (topicCloneData.getTopicIds() != null && !topicCloneData.getTopicIds().isEmpty()) {
                List<String> ids = topicCloneData.getTopicIds();
                // "all" is turned into explicit ids so the loop below checks every topic the same
                // way.
                if (topicCloneData.getTopicIds().contains("all")) {
                    if (folderId.equals("all")) {
                        project = projectService.get(UUID.fromString(projectId));
                        if (project == null) {
                            return new ResponseEntity(new MessageResponseData(
                                    TopicControllerResponseMessages.TOPIC_FOLDER_PROJECT_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
                    }else{
                        topicFolder = topicFolderService.get(UUID.fromString(folderId));
                        if (topicFolder == null) {
                            return new ResponseEntity(new MessageResponseData(
                                    TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()),
                                    HttpStatus.NOT_FOUND);
                        }
                        topics = topicFolder.getTopics();
                    }
                    ids = topics.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
                    System.out.println("ids = " + ids);
                    // the topics are collected again below while each id is checked
                    topics = new ArrayList<>();
                }

                // Each topic is loaded, collected and authorized on its own project.
                for (String id : ids) {
                    Topic topic = topicService.get(UUID.fromString(id));
                    if (topic == null) {
                        return new ResponseEntity(new MessageResponseData(
                                TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics.add(topic);
                    // The project handed to cloneMultipleTopics is the one of the last topic in
                    // the list.
                    project = topic.getProject();

                    ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                            topic.getProject().getAccount(),
                            projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(),
                                    connectedUser.getId()),
                            Arrays.asList(
                                    "MANAGE_"
                                            + topicCategory.toUpperCase()));
                    if (userAccountValidity != null) {
                        return userAccountValidity;
                    }
                    // This check runs once per topic but depends only on the request. The
                    // category is compared ignoring case, like the enum check above.
                    if (topicCategory.equalsIgnoreCase(TopicCategories.TEST_CASE.name()) && topicCloneData.getCloneTestScript() == null) {
                        return new ResponseEntity(new MessageResponseData(
                                TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                    }

                }

                // A status row is saved before cloning so its id can be returned and polled
                // through /clone/status/{id}.
                TopicCloneStatus cloneTopicStatus = topicService.saveTopicCloneStatus(new TopicCloneStatus(TopicCloneStatuses.IN_PROGRESS, 0));
                HashMap<String, Object> returnedData = new HashMap();
                returnedData.put("topicCloneStatusId", cloneTopicStatus.getId().toString());
                returnedData.put("clonedTopicsNumber", cloneTopicStatus.getClonedTopicsNumber());
                returnedData.put("topicCloneStatus", cloneTopicStatus.getStatus().name());
                // Cloning options from the request control whether test scripts, sub-tasks,
                // traceability and attachments are copied; the title prefix is passed along too.
                topicService.cloneMultipleTopics(topics, project, destTopicFolder, topicCategory, topicCloneData.getCloneTestScript(),
                        topicCloneData.getCloneSubTask(), topicCloneData.getCloneTraceability(),
                        topicCloneData.getCloneAttachment(), licenseConfig.getLicenseType(),
                        licenseConfig.getOriginalMachineId(), connectedUser, cloneTopicStatus, topicCloneData.getTopicTitlePrefix());
                // Responds 201 with the status as it was before the clone call started.
                return new ResponseEntity(returnedData, HttpStatus.CREATED);
            } else {
                return new ResponseEntity(new MessageResponseData(
                        TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return new ResponseEntity(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Get clone topics current status
     */
    @ApiOperation(value = "Get clone topics status")
    @GetMapping(value = "/clone/status/{statusId}")
    public ResponseEntity getCloneStatusById(@PathVariable String statusId) {
        try {
            TopicCloneStatus cloneTopicStatus = topicService.getTopicCloneStatus(UUID.fromString(statusId));
            if (cloneTopicStatus == null) {
                return new ResponseEntity(new MessageResponseData(
                        TopicControllerResponseMessages.NO_CLONE_STATUS.name()),
                        HttpStatus.NOT_FOUND);
            }
            HashMap<String, Object> returnedData = new HashMap();
            returnedData.put("topicCloneStatusId", cloneTopicStatus.getId().toString());
            returnedData.put("clonedTopicsNumber", cloneTopicStatus.getClonedTopicsNumber());
            returnedData.put("topicCloneStatus", cloneTopicStatus.getStatus().name());
            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException ex) {
            return new ResponseEntity(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Get move topics current status
     */
    @ApiOperation(value = "Get move topics status")
    @GetMapping(value = "/move/status/{statusId}")
    public ResponseEntity getMoveStatusById(@PathVariable String statusId) {
        try {
            TopicMoveStatus moveTopicStatus = topicService.getTopicMoveStatus(UUID.fromString(statusId));
            if (moveTopicStatus == null) {
                return new ResponseEntity(new MessageResponseData(
                        TopicControllerResponseMessages.NO_MOVE_STATUS.name()),
                        HttpStatus.NOT_FOUND);
            }
            HashMap<String, Object> returnedData = new HashMap();
            returnedData.put("topicMoveStatusId", moveTopicStatus.getId().toString());
            returnedData.put("movedTopicsNumber", moveTopicStatus.getMovedTopicsNumber());
            returnedData.put("topicMoveStatus", moveTopicStatus.getStatus().name());
            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException ex) {
            return new ResponseEntity(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Build topic data for listing all of the project topics
     */
    private TopicDataList buildTopicsListData(int page, int limit, TopicFolder topicFolder, String filter,
            String search, User connectedUser, String topicCategory)
            throws MisconfigurationException, InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException {

        // 1-based page from the request becomes the 0-based index: page 2 becomes 1.
        int selectedPage = page - 1;
        int total = 0;
        List<Topic> topics = new ArrayList();

        List<UUID> folderIds = new ArrayList<>();
        folderIds.add(topicFolder.getId());
        // Stored form of the category name, needed to load the TopicCategory entity for the user's
        // sort order.
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                ? topicCategory.toUpperCase()
                : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        TopicCategory topicCat = topicCategoryService.getTopicCategoryByName(categoryName);
        // The user's chosen order for this category and project shapes the page query.
        TopicOrder order = topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, topicFolder.getProject());
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            // The page query receives the raw category, while the count also receives the
            // connected user.
            topics = topicService.getAllPerPageAndKeyword(selectedPage, limit, search, folderIds, topicCategory, order);
            total = topicService.countAllByKeyword(search, folderIds, connectedUser);
        } else {
            topics = topicService.getAllPerPage(selectedPage, limit, folderIds, topicCategory, order);
            total = topicService.countAll(folderIds, connectedUser);
        }

        // Rows are built as listing rows, not sub-tasks, using the user's list view columns.
        return new TopicDataList(total,
                buildTopicsDataList(topicFolder.getProject(), topicCategory, topics, connectedUser, true, false));
    }

    /**
     * Patch a topic status
     */
    private TopicFieldStatusListValue patchTopicStatus(Topic topic, TopicStatusPatchData topicStatusPatchData) {
        // The status field is found from the topic's own values, taking the first one whose field
        // type is STATUS_LIST.
        TopicField topicField = topic.getTopicValues().stream()
                .filter(value
                        -> value.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                .map(TopicFieldValue::getTopicField)
                .findFirst().orElse(null);

        if (topicField != null) {
            // Finds the list value that ties this field to the chosen status.
            TopicFieldStatusListValue topicFieldStatusValue = topicFieldService
                    .getStatusValueByTopicFieldIdAndStatusId(
                            topicField,
                            topicFieldStatusService.get(UUID.fromString(topicStatusPatchData.getTopicStatusId())));

            // Every STATUS_LIST value of the topic is pointed at the same list value.
            topic.getTopicValues().stream()
                    .filter(value
                            -> value.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                    .forEach(value -> value.setTopicFieldStatusListValue(topicFieldStatusValue));
            // Saving happens here, through the double save that marks the topic as modified.
            forceUpdatedAtTopicValue(topic);

            return topicFieldStatusValue;
        }

        return new TopicFieldStatusListValue();
    }

    /**
     * Save a new topic test script step
     */
    private TopicTestScriptStep saveTopicTestScriptStep(User connectedUser, Topic topic,
            TopicTestScriptStepData testScriptStepData, String scriptText, String expectedResultText,
            String scriptType, int position) {
        // Null when the topic has no script yet; each branch creates one in that case.
        TopicTestScript testScript = scriptService.getTestScriptByTopic(topic);
        TopicTestScriptStep testStep = null;
        // Every branch records the TEST_STEP_ADD history action, including rewrites of an existing
        // step.
        String historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();

        switch (TopicTestScripts.valueOf(scriptType)) {
            case PLAIN_TEXT:
                // Plain text keeps one step: a new script gets a new step, an existing script has
                // its first step's text replaced.
                if (testScript == null) {
                    testScript = scriptService.saveTestScript(null, new TopicTestScript(scriptType, topic));
                    // Null texts become empty strings so the step never stores null.
                    testStep = new TopicTestScriptStep(position, (scriptText != null) ? scriptText : "",
                            (expectedResultText != null) ? expectedResultText : "", testScript);
                } else {
                    testStep = testScript.getTopicTestScriptSteps().get(0);
                    testStep.setPlainText((scriptText != null) ? scriptText : "");
                }
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                testScript.addTopicTestScriptStep(testStep);
                break;

            case STEP_BY_STEP:
                // Step-by-step adds a new step on every call, at the given position, with null
                // parts replaced by empty strings.
                testStep = new TopicTestScriptStep(
                        (testScriptStepData.getDescription() != null) ? testScriptStepData.getDescription() : "",
                        (testScriptStepData.getData() != null) ? testScriptStepData.getData() : "",
                        (testScriptStepData.getExpectedResult() != null) ? testScriptStepData.getExpectedResult() : "",
                        position, testScript);
                // The step was built before the script existed, so it is attached to the new
                // script before saving.
                if (testScript == null) {
                    testScript = scriptService.saveTestScript(null, new TopicTestScript(scriptType, topic));
                    testStep.setTopicTestScript(testScript);
                    testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                    testScript.addTopicTestScriptStep(testStep);
                } else {
                    testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                }
                break;

            case GHERKIN:
                // Gherkin keeps one step holding the whole text, created or rewritten like plain
                // text.
                if (testScript == null) {
                    testScript = scriptService.saveTestScript(null, new TopicTestScript(scriptType, topic));
                    testStep = new TopicTestScriptStep(position, (scriptText != null) ? scriptText : "", testScript);
                } else {
                    testStep = testScript.getTopicTestScriptSteps().get(0);
                    testStep.setGherkinText((scriptText != null) ? scriptText : "");
                }
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                testScript.addTopicTestScriptStep(testStep);
                break;

            case ONE_RICH_STEP:
                // One rich step keeps one step with text and expected result, both replaced on
                // rewrite.
                if (testScript == null) {
                    testScript = scriptService.saveTestScript(null, new TopicTestScript(scriptType, topic));
                    testStep = new TopicTestScriptStep(position, (scriptText != null) ? scriptText : "",
                            (expectedResultText != null) ? expectedResultText : "", testScript);
                } else {
                    testStep = testScript.getTopicTestScriptSteps().get(0);
                    testStep.setPlainText((scriptText != null) ? scriptText : "");
                    testStep.setExpectedResult((expectedResultText != null) ? expectedResultText : "");
                }
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                testScript.addTopicTestScriptStep(testStep);
                break;

            default:
                // The returned step is empty and nothing is saved.
                testStep = new TopicTestScriptStep();
                break;
        }

        return testStep;
    }

    /**
     * Build topic data list
     */
    public List<TopicData> buildTopicsDataList(Project project, String topicCategory, List<Topic> topics,
            User connectedUser,
            boolean isForListingDisplay, boolean isForSubTask)
            throws MisconfigurationException, InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        List<TopicData> topicDataList = new ArrayList<>();
        List<TopicField> topicFields = new ArrayList<>();
        List<TopicListViewColumn> listColumns = new ArrayList<>();

        // Columns are loaded once per call and only for the plain listing mode.
        if (isForListingDisplay && !isForSubTask) {
            listColumns = topicListViewService.getTopicsListViewColumns(connectedUser, topicCategory, project,
                    licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId());
        }

        for (Topic topic : topics) {
            // Sub-task rows show visible fields whose type is mandatory for the type's category,
            // plus the single-choice user field.
            if (isForSubTask) {
                TopicScreen topicTypeScreenSelected = topic
                        .getProject()
                        .getProjectMenuSchema()
                        .getProjectMenuTopicCategoryScreens().stream()
                        .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                        .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                        .map(TopicTypeScreen::getTopicScreen)
                        .findFirst().orElse(null);
                if (topicTypeScreenSelected != null) {

                    // Ids of the field types mandatory for the topic type category, compared with
                    // each visible field's type id.
                    List<UUID> mandatoryFieldTypes = topicTypeService
                            .getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory())
                            .stream()
                            .map(AbstractEntity::getId)
                            .collect(Collectors.toList());

                    topicFields = topicTypeScreenSelected
                            .getVisibleTopicFields()
                            .stream()
                            .filter(field -> QacoverageUtils.checkItemInList((field.getFieldType().getId()), mandatoryFieldTypes)
                            || field.getFieldType().getName()
                                    .equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
                            .collect(Collectors.toList());
                }

            } else if (!isForListingDisplay) {
                // Detail mode uses every visible field of the topic's screen.
                TopicScreen topicTypeScreenSelected = topic
                        .getProject()
                        .getProjectMenuSchema()
                        .getProjectMenuTopicCategoryScreens().stream()
                        .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                        .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                        .map(TopicTypeScreen::getTopicScreen)
                        .findFirst().orElse(null);

                topicFields = topicTypeScreenSelected.getVisibleTopicFields();

            }
            // A sub-task is shown when its parent is public or private for the user; any other
            // topic is shown when it is itself public or private for the user. Hidden topics are
            // skipped.
            if ((isForSubTask
                    && (topic.getParentTopic().getTopicPrivateUsers().isEmpty()
                    || topic.getParentTopic().isPrivateFor(connectedUser)))
                    || (!isForSubTask
                    && (topic.getTopicPrivateUsers().isEmpty()
                    || topic.isPrivateFor(connectedUser)))) {

                topicDataList.add(buildTopicDataItem(topic, connectedUser, true,
                        isForListingDisplay, topicFields, listColumns, isForSubTask));

            }

        }

        return topicDataList;
    }

	/**
	 * Project-wide variant of buildTopicsListData: one page and the total for a category in a
	 * whole project.
	 */
	private TopicDataList buildTopicsByProjectListData(int page, int limit, Project project, String topicCategory,
			String filter, String search, User connectedUser)
			throws MisconfigurationException, InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The 1-based page becomes the 0-based index.
		final int selectedPage = page - 1;
		int total = 0;
		List<Topic> topics = new ArrayList<>();
		final String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
				? topicCategory.toUpperCase()
				: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
						this.licenseConfig.getOriginalMachineId());

		// The category entity, looked up by stored name, selects the user's sort order.
		final TopicCategory topicCat = this.topicCategoryService.getTopicCategoryByName(categoryName);
		final TopicOrder order = this.topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, project);
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			// The queries receive both the upper-cased path category and the stored name.
			topics = this.topicService.getAllPerPageAndKeyword(selectedPage, limit, search, project,
					topicCategory.toUpperCase(), categoryName, order);
			total = this.topicService.countAllByKeyword(search, project, categoryName);
		} else {
			topics = this.topicService.getAllPerPage(selectedPage, limit, project,
					topicCategory.toUpperCase(), categoryName, order);
			total = this.topicService.countAll(project, categoryName);
		}
		// Rows are built as plain listing rows.
		return new TopicDataList(total, this.buildTopicsDataList(project, topicCategory, topics, connectedUser, true, false));
	}

	/**
	 * Builds the full response item for one topic: identity, creator, field values, sprint data,
	 * external links, privacy flags and category-specific extras. Any exception inside is turned
	 * into MisconfigurationException PROJECT_MISCONFIGURED with 400.
	 */
	public TopicData buildTopicDataItem(Topic topic, User connectedUser, boolean showMandatoryFieldsOnly,
			final boolean isForListingDisplay, List<TopicField> topicFields, List<TopicListViewColumn> listColumns,
			boolean isForSubTask)
			throws MisconfigurationException {
		try {
			System.out.println("build response data topic");
			// Base URL for topic type avatars: host, folder path, then
			// /universal-avatars/TOPIC_TYPE/.
			final String workingDir = this.systemParameterService
					.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue() + "/"
					+ this.systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName)
							.getValue()
					+ "/universal-avatars/" + "TOPIC_TYPE" + "/";
			boolean isLinkedToTestRun = false;
			// Backlog category name, hashed under ON_PREMISE to compare with the stored name.
			String bckCat = TopicCategories.BACKLOG.name();
			if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				bckCat = LicenseValuesCryptor.sha1Encode(bckCat, this.licenseConfig.getOriginalMachineId());
			}
			// A backlog topic counts as linked to a test run when any version of its key appears
			// as the linked ticket of a test run test case.
			if (topic.getTopicCategory().getName().equalsIgnoreCase(bckCat) && !this.testRunTestCaseService
					.getTestRunTestCaseListByLinkedTicketIn(
							this.topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName()))
					.isEmpty()) {
				isLinkedToTestRun = true;
			}

			final List<JiraLinkedItemData> jiraIssues = new ArrayList<>();
			// Each external issue link becomes an item with its link type colour, the linker's
			// category name (hashed unless SAAS) and the link type title in the user's account
			// language.
			for (final JiraLink jiraLink : topic.getJiraLinks()) {
				jiraIssues.add(new JiraLinkedItemData(jiraLink.getIssueId(), jiraLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? jiraLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										jiraLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						"JIRA", jiraLink.getTopicLinkType()
								.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));
			}

			final List<AzureLinkedItemData> workItemsIds = new ArrayList<>();
			for (final AzureDevopsLink azureLink : topic.getAzureLinks()) {
				// Work item ids are stored as strings and parsed with Integer.valueOf; a
				// non-numeric id throws and ends in the MisconfigurationException catch.
				workItemsIds.add(new AzureLinkedItemData(Integer.valueOf(azureLink.getWorkItemId()),
						azureLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? azureLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										azureLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						"AZURE", azureLink.getTopicLinkType()
								.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));
			}

			// Private-for-user is true only when the topic has private users and the user is one
			// of them; public means no private users at all.
			final boolean isPrivateForConnectedUser = !topic.getTopicPrivateUsers().isEmpty()
					&& topic.isPrivateFor(connectedUser);
			final boolean isPublic = topic.getTopicPrivateUsers().isEmpty();

			// The creator's avatar URL comes from buildUserAvatarPath and the field values from
			// buildFieldValueData in the requested mode.
			TopicData returnedData = new TopicData(topic.getId().toString(), topic.getVersion(), topic.getKey(),
					topic.getTopicType().getId().toString(), topic.getTopicType().getName(),
					topic.getTopicType().getAvatar() != null ? workingDir + topic.getTopicType().getAvatar().getFileName()
							: "",
					topic.getUser().getFullName(), topic.getUser().getId().toString(), buildUserAvatarPath(topic),
					topic.getOrder(), buildFieldValueData(topic, connectedUser, isForListingDisplay, topicFields,
							listColumns, isForSubTask),
						this.getRelatedSprintStatuses(topic), this.getTopicSprintStatusColumnCategory(topic),
					(topic.getTopicSelectedSprints() != null && !topic.getTopicSelectedSprints().isEmpty())
							? topic.getTopicSelectedSprints().get(0).getSprint().getId().toString()
							: null,
					topic.getFolderPath(), topic.getFolder().getTopicsCount(connectedUser), isLinkedToTestRun,
					jiraIssues, workItemsIds, isPrivateForConnectedUser, isPublic);
			// Test run category name, hashed under ON_PREMISE.
			String trCat = TopicCategories.TEST_RUN.name();
			if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
			}
			// Test runs also carry a count per test result status of their test cases.
			if (topic.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
				returnedData.setUsedTestResultStatuses(this.getUsedTestResultStatusesData(topic));
			}
			// Linked test cases, tickets and requirements are added for listing rows of every
			// category except test runs.
			if (isForListingDisplay && !topic.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
				returnedData = this.setLinkedTopicsIfExist(topic, returnedData, connectedUser);
			}

			System.out.println("fininsh build response data topic");
			return returnedData;
		} catch (final Exception e) {
			// Any failure, including missing configuration such as a screen without a status
			// field, becomes PROJECT_MISCONFIGURED.
			e.printStackTrace();
			throw new MisconfigurationException(HttpStatus.BAD_REQUEST,
					TopicControllerResponseMessages.PROJECT_MISCONFIGURED.name());
		}
	}

	/**
	 * Topics linked to this one whose category is requirement.
	 */
	public List<TopicLinkedItemData> getLinkedRequirementsData(Topic topic, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Requirement category name, hashed under ON_PREMISE to match the stored value.
		String rqCat = TopicCategories.REQUIREMENT.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			rqCat = LicenseValuesCryptor.sha1Encode(rqCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, rqCat);
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, false, topic.getTopicCategory());
	}

	/**
	 * Topics linked to this one whose category is backlog.
	 */
	public List<TopicLinkedItemData> getLinkedTicketsData(Topic topic, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String bckCat = TopicCategories.BACKLOG.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			bckCat = LicenseValuesCryptor.sha1Encode(bckCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, bckCat);
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, false, topic.getTopicCategory());
	}

	/**
	 * Topics linked to this one whose category is test case; these rows also carry the last
	 * execution status.
	 */
	public List<TopicLinkedItemData> getLinkedTestCasesData(Topic topic, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String tcCat = TopicCategories.TEST_CASE.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			tcCat = LicenseValuesCryptor.sha1Encode(tcCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, tcCat);
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, true, topic.getTopicCategory());
	}

	/**
	 * Turns topic links into rows, each describing the topic at the other end of the link as seen
	 * from a topic of the given category.
	 */
	private List<TopicLinkedItemData> buildLinkedTopicsData(List<TopicTopicLink> linkedTopics, User connectedUser,
			boolean isTestCase, TopicCategory topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		final List<TopicLinkedItemData> returnedList = new ArrayList<>();
		for (final TopicTopicLink topicTopicLink : linkedTopics) {
			// The other end is chosen by the linker's category: if requirement R links test case
			// T, viewing R (category requirement) gives T, and viewing T gives R.
			final Topic linkedTopic = topicTopicLink.getTopicLinker().getTopicCategory().isEqualTo(topicCategory)
					? topicTopicLink.getTopicLinked()
					: topicTopicLink.getTopicLinker();
			if (linkedTopic != null) {
				String lastTestCaseExecutionStatus = "";
				String lastTestCaseExecutionColor = "";
				// For test cases, the last execution status title (in the user's account language)
				// and colour are added; both stay empty when the test case never ran.
				if (isTestCase) {
					final TestResultStatus lastTestCaseExecution = this.testRunTestCaseService.getLastTestExecutionStatus(linkedTopic);
					lastTestCaseExecutionStatus = (lastTestCaseExecution != null) ? lastTestCaseExecution.getTestResultStatusTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() : "";
					lastTestCaseExecutionColor = (lastTestCaseExecution != null) ? lastTestCaseExecution.getColor() : "";
				}
				// Privacy flags computed as in buildTopicDataItem.
				final boolean isPrivateForConnectedUser = !linkedTopic.getTopicPrivateUsers().isEmpty()
						&& linkedTopic.isPrivateFor(connectedUser);
				final boolean isPublic = linkedTopic.getTopicPrivateUsers().isEmpty();
				returnedList.add(new TopicLinkedItemData(linkedTopic.getId().toString(), linkedTopic.getKey(),
						this.topicService.getTitle(linkedTopic),
						this.topicService.getTopicFieldStatusValue(linkedTopic).getTopicFieldStatus()
								.getTopicFieldStatusTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle(),
						linkedTopic.getTopicType().getName(), lastTestCaseExecutionStatus,
						lastTestCaseExecutionColor, topicTopicLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? topicTopicLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										topicTopicLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? topicTopicLink.getTopicLinked().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										topicTopicLink.getTopicLinked().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						topicTopicLink.getTopicLinker().getTopicCategory().isEqualTo(topicCategory)
								? topicTopicLink.getTopicLinkType()
										.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode())
										.getTitle()
								: topicTopicLink.getTopicLinkType()
										.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode())
										.getReverseTitle(),
						isPrivateForConnectedUser, isPublic));
			}
		}
		return returnedList;
	}

	/**
	 * URL of the topic creator's picture: a shared avatar file when one is set, otherwise the
	 * user's uploaded photo under the topic account's attachments.
	 */
	public String buildUserAvatarPath(Topic topic) {
		final String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName)
				.getValue();
		final String baseFolder = this.systemParameterService
				.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
		final String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		// Without an avatar the path is host/folder/attachments/<account id>/user/<user id>/<photo
		// id><extension>.
		final String avatar = topic.getUser().getAvatar() != null
				? workingDirUser + topic.getUser().getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments/" + topic.getAccount().getId().toString() + "/user/"
						+ topic.getUser().getId().toString() + "/" + topic.getUser().getPhoto().getId()
						+ topic.getUser().getPhoto().getExtension();
		return avatar;
	}

	/**
	 * Lists each test result status used by a test run's test cases, once, in status order, with
	 * its title, colour and test case count.
	 */
	public List<TopicTestResultStatusData> getUsedTestResultStatusesData(Topic topic) {
		final List<TopicTestResultStatusData> usedTestResultStatusesData = new ArrayList<>();
		final Comparator<TestResultStatus> comp = Comparator.comparing(TestResultStatus::getOrder);
		// Overall statuses are sorted by their order before distinct, so Passed(1), Failed(2),
		// Passed(1) gives Passed then Failed.
		this.testRunTestCaseService.getByTestRun(topic).stream().map(TestRunTestCase::getOverallStatus).sorted(comp)
				.map(AbstractEntity::getId).distinct().forEachOrdered(uuid -> {
					final TestResultStatus status = this.testResultStatusService.get(uuid);
					// The title in the topic account's language, falling back to the first stored
					// title when none exists for that language.
					final String statusTitle = this.testResultStatusService
							.getTitleByTestResultStatusIdAndLanguage(uuid,
									topic.getAccount().getLanguage()) != null
											? this.testResultStatusService
													.getTitleByTestResultStatusIdAndLanguage(uuid,
															topic.getAccount().getLanguage())
													.getTitle()
											: status.getTestResultStatusTitles().get(0).getTitle();
					// Each status also reports how many test cases of the run currently have it.
					usedTestResultStatusesData.add(new TopicTestResultStatusData(uuid.toString(), statusTitle,
							status.getColor(),
							this.testRunTestCaseService.countTestCasesByTestRunAndStatus(topic, status)));
				});
		return usedTestResultStatusesData;
	}

	/**
	 * Returns the sprint column category a topic's status falls into, or an empty string when the
	 * topic's category feeds no sprint or the topic has no status.
	 */
	private String getTopicSprintStatusColumnCategory(Topic topic) {
		String category = "";
		final ProjectMenuSprintSetting sprintSetting = this.projectMenuService
				.getSprintSetting(topic.getProject().getProjectMenuSchema());
		// Only categories listed among the sprint setting's sources take part.
		if (sprintSetting != null && sprintSetting.getProjectMenuSprintSources().stream()
				.map(ProjectMenuSprintSource::getSprintSource).map(SprintSource::getTopicCategory)
				.filter(cat -> cat.isEqualTo(topic.getTopicCategory())).count() > 0L) {
			// The topic's first STATUS_LIST value gives its status.
			final TopicFieldStatus sprintTopicStatus = topic.getTopicValues().stream()
					.filter(v -> v.getTopicField().getFieldType().getName()
							.equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.map(TopicFieldValue::getTopicFieldStatusListValue).map(TopicFieldStatusListValue::getTopicFieldStatus)
					.findFirst().orElse(null);
			if (sprintTopicStatus != null) {
				// Columns of this sprint setting that already hold the status.
				final List<ProjectMenuSprintColumn> columns = sprintTopicStatus.getProjectMenuSprintColumnStatuses()
						.stream().filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().isEqualTo(sprintSetting))
						.map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn)
						.collect(Collectors.toList());
				if (columns.isEmpty()) {
					// No column of this sprint setting holds the status yet: attach it to the first column
					final ProjectMenuSprintColumn projectMenuSprintColumn = sprintSetting.getProjectMenuSprintColumns().get(0);
					// Reading a row can write here: the status is added to the first column with
					// the next column status order, unless that column already lists it.
					final List<ProjectMenuSprintColumnStatus> statuses = this.sprintColumnService
							.getColumnStatuses(projectMenuSprintColumn);
					if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
							.noneMatch(st -> st.isEqualTo(sprintTopicStatus))) {
						final ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(
								this.sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1,
								projectMenuSprintColumn, sprintTopicStatus);
						this.sprintColumnService.saveColumnStatus(status);
					}
					category = projectMenuSprintColumn.getSprintColumnCategory().getName();
				} else {
					// When several columns hold the status, the first one decides.
					category = columns.get(0).getSprintColumnCategory().getName();
				}
			}
		}
		return category;
	}

	/**
	 * Ids of every status offered by the status field on the topic's screen.
	 */
	private List<String> getRelatedSprintStatuses(Topic topic) {
		List<String> relatedStatuses = new ArrayList<>();
		TopicScreen topicScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens()
				.stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
				.findFirst().orElse(null);
		if (topicScreenSelected != null) {
			// get() throws NoSuchElementException when the screen has no visible status field;
			// inside buildTopicDataItem that becomes PROJECT_MISCONFIGURED.
			TopicField statusField = topicScreenSelected.getVisibleTopicFields().stream()
					.filter(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.findAny().get();
			statusField.getTopicFieldStatusListValue()
					.forEach(item -> relatedStatuses.add(item.getTopicFieldStatus().getId().toString()));
		}
		return relatedStatuses;
	}

	/**
	 * Chooses the field source by mode: list view columns for plain listing rows, the given fields
	 * for sub-task rows and for detail items.
	 */
	public List<TopicItemFieldValueData> buildFieldValueData(Topic topic, User connectedUser,
			boolean isForListingDisplay, List<TopicField> topicFields, List<TopicListViewColumn> listColumns,
			boolean isForSubTask)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<TopicItemFieldValueData> topicItemFieldValueDataList = new ArrayList<>();
		if (isForListingDisplay) {
			if (!isForSubTask) {
				for (TopicListViewColumn listColumn : listColumns) {
					topicItemFieldValueDataList.add(buildTopicFieldDataUsingListViewColumn(listColumn, connectedUser,
							topic, isForListingDisplay));
				}
			} else {
				for (TopicField topicField : topicFields) {
					topicItemFieldValueDataList
							.add(buildFieldValueItemData(topicField, connectedUser, topic, isForListingDisplay));
				}
			}
		} else {
			for (TopicField topicField : topicFields) {
				topicItemFieldValueDataList
						.add(buildFieldValueItemData(topicField, connectedUser, topic, isForListingDisplay));
			}
		}
		return topicItemFieldValueDataList;
	}

	/**
	 * Thin wrapper kept so listing and detail paths share getTopicFieldData.
	 */
	private TopicItemFieldValueData buildFieldValueItemData(TopicField topicField, User connectedUser, Topic topic,
			boolean isForListingDisplay) {
		return getTopicFieldData(topic, topicField, connectedUser, isForListingDisplay);
	}

	/**
	 * Builds one cell of a listing row from a list view column, which is either a custom topic
	 * field or a default field.
	 */
	private TopicItemFieldValueData buildTopicFieldDataUsingListViewColumn(TopicListViewColumn listColumn,
			User connectedUser, Topic topic, boolean isForListingDisplay)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		if (!listColumn.isDefaultField()) {
			// A custom column is filled only when its field is visible on the topic's own screen.
			TopicField topicField = topicFieldService.get(listColumn.getTopicFieldId());
			if (getProjectMenuScreen(topic.getProject(), topic.getTopicCategory().getName(), topic)
					.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields().stream()
					.anyMatch(field -> field.isEqualTo(topicField))) {
				return getTopicFieldData(topic, topicField, connectedUser, true);
			}
			// Field is not visible on the topic's screen: only its title and type are returned
			String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(),
					connectedUser.getLanguage()) != null
					? topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage())
							.getTitle()
					: topicFieldService.getTitlesByFieldId(topicField.getId()).get(0).getTitle();
			// The hidden-field cell has a null id and an empty value list.
			return new TopicItemFieldValueData(null, topicField.getFieldType().getName(), fieldTitle, List.of());
		} else {

			// Default columns are resolved by their id through the default field service.
			return getDefaultTopicFieldData(topic, topicDefaultFieldService.get(listColumn.getTopicFieldId()),
					connectedUser);
		}
	}

	/**
	 * Builds a default field cell; the title is the field name translated through messageSource
	 * into the user's language.
	 */
	private TopicItemFieldValueData getDefaultTopicFieldData(Topic topic, TopicDefaultField topicDefaultField,
			User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String fieldTitle = messageSource.getMessage(topicDefaultField.getName(), null,
				new Locale(connectedUser.getLanguage().getCode()));
		// valueOf throws IllegalArgumentException for a name outside DefaultTopicFields.
		switch (DefaultTopicFields.valueOf(topicDefaultField.getName())) {
		case CREATED_BY:
			// Created-by cells show the topic creator with an avatar URL built like
			// buildUserAvatarPath, but under the creator's own account.
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
			String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
			User createdBy = topic.getUser();
			String assignedUserPhoto = createdBy.getAvatar() != null
					? workingDirUser + createdBy.getAvatar().getFileName()
					: host + "/" + baseFolder + "/attachments/"
							+ createdBy.getAccount().getId().toString()
							+ "/user/" + createdBy.getId().toString() + "/"
							+ createdBy.getPhoto().getId() + createdBy.getPhoto().getExtension();
			TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(topic.getUser().getId().toString(),
					createdBy.getId().toString(), createdBy.getFullName(), assignedUserPhoto);
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of(topic.getUser().getId().toString()), assigneeData, true);
		case LINKED_JIRA:
			// Issue ids are converted to strings with "" + id.
			List<String> issuesIds = new ArrayList<>();
			for (JiraLink jiraLink : topic.getJiraLinks()) {
				issuesIds.add("" + jiraLink.getIssueId());
			}
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					topicDefaultField.getName(), fieldTitle, issuesIds);
		case LINKED_AZURE_DEVOPS:
			List<String> workItemsIds = new ArrayList<>();
			for (AzureDevopsLink azureLink : topic.getAzureLinks()) {
				workItemsIds.add("" + azureLink.getWorkItemId());
			}
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					topicDefaultField.getName(), fieldTitle, workItemsIds);
		case LINKED_REQUIREMENT:
			// Linked requirement, test case and ticket cells carry full link rows from the
			// getLinked...Data methods.
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedRequirementsData(topic, connectedUser), fieldTitle);
		case LINKED_TEST_CASE:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedTestCasesData(topic, connectedUser), fieldTitle);
		case LINKED_TICKET:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedTicketsData(topic, connectedUser), fieldTitle);
		case METRICS:
			// Metrics use the same per-status counts as test run items.
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					getUsedTestResultStatusesData(topic), topicDefaultField.getName(), fieldTitle);
		case TOPIC_KEY:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of(topic.getKey()));
		case TOPIC_VERSION:
			// The version number is sent as a string, for example "3".
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of("" + topic.getVersion()));
		default:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle);
		}
	}

	/**
	 * Builds one field cell for a topic, choosing how to read the value from the field type name.
	 */
	private TopicItemFieldValueData getTopicFieldData(Topic topic, TopicField topicField, User connectedUser,
			boolean isForListingDisplay) {
		String fieldTypeName = topicField.getFieldType().getName();
		// Dates are formatted as yyyy-MM-dd HH:mm:ss in the user's account time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		// Title in the user's language, falling back to the field's first stored title.
		String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(),
				connectedUser.getLanguage()) != null
						? topicFieldService
								.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage()).getTitle()
						: topicFieldService.getTitlesByFieldId(topicField.getId()).get(0).getTitle();
		if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATION_DATE.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(dateFormatter.format(topic.getCreatedAt())));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATED_BY.name())) {
			// Created-by cells carry the creator as an assignee with an avatar URL.
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
			String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
			String assignedUserPhoto = topic.getUser().getAvatar() != null
					? workingDirUser + topic.getUser().getAvatar().getFileName()
					: host + "/" + baseFolder + "/attachments/"
							+ topic.getUser().getAccount().getId().toString()
							+ "/user/" + topic.getUser().getId().toString() + "/"
							+ topic.getUser().getPhoto().getId() + topic.getUser().getPhoto().getExtension();
			TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(topic.getUser().getId().toString(),
					topic.getUser().getId().toString(), topic.getUser().getFullName(), assignedUserPhoto);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getUser().getId().toString()), assigneeData, true);
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getFolder().getPath()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.UPDATE_DATE.name())) {
			// A topic never updated gives a single empty string instead of a date.
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					topic.getUpdatedAt() != null
							? List.of(
									dateFormatter.format(topic.getUpdatedAt()))
							: List.of(""));
		} else if (topicField.getFieldType().getName()
				.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
			// Multi-choice user fields return the selected user ids only, without assignee
			// details.
			List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
			List<TopicFieldPrivateUser> users = topicService.getTopicFieldPrivateUsers(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
			// Comment cells carry comment ids; the comment texts are not included.
			List<TopicFieldComment> comments = topicService.getTopicFieldComments(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					comments.stream().map(i -> i.getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.TOPIC_HISTORY.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of());
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
			// Script cells carry the script, its language and its height, or an empty script
			// object when none is stored.
			TopicFieldScript topicFieldScript = topicService.getTopicFieldScript(topic, topicField);
			if (topicFieldScript != null) {
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						new TopicFieldScriptData(topicFieldScript.getId().toString(),
								topicFieldScript.getScriptLanguage(), topicFieldScript.getScript(),
								topicFieldScript.getHeight().intValue()));
			} else {
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						new TopicFieldScriptData());
			}

		} else {
			if (topicField.getFieldType().getName()
					.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
				// Single-choice user cells add assignee details only when the first selected user
				// is enabled; otherwise the ids come with an empty assignee.
				List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, topicField);
				if (!users.isEmpty() && users.get(0).getSelectedUser().isEnabled()) {
					String baseFolder = systemParameterService
							.getByNameAndAccountName("ftp_folder_path", defaultAccountName)
							.getValue();
					String host = systemParameterService
							.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
					String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
					TopicFieldUser assignedUser = users.get(0);
					String assignedUserPhoto = assignedUser.getSelectedUser().getAvatar() != null
							? workingDirUser + assignedUser.getSelectedUser().getAvatar().getFileName()
							: host + "/" + baseFolder + "/attachments/"
									+ assignedUser.getSelectedUser().getAccount().getId().toString() + "/user/"
									+ assignedUser.getSelectedUser().getId().toString() + "/"
									+ assignedUser.getSelectedUser().getPhoto().getId()
									+ assignedUser.getSelectedUser().getPhoto().getExtension();
					TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(
							assignedUser.getId().toString(), assignedUser.getSelectedUser().getId().toString(),
							assignedUser.getSelectedUser().getFullName(), assignedUserPhoto);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							users.stream().map(i -> i.getSelectedUser().getId().toString())
									.collect(Collectors.toList()),
							assigneeData, false);
				}
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()),
						new TopicFieldAssigneeData(), false);
			} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
				// Sprint cells carry the ids of the sprints the topic is placed in.
				List<SprintTopic> sprintTopic = topic.getTopicSelectedSprints();
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						sprintTopic.stream().map(i -> i.getSprint().getId().toString())
								.collect(Collectors.toList()));
			} else if (topicField.getFieldType().getName()
					.equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name())) {
				// True when a connection is configured and has no builds yet; false otherwise,
				// including when no connection exists.
				if (topic.getTestRunJenkinsConnection() != null
						&& topic.getTestRunJenkinsConnection().getTestRunJenkinsBuilds().isEmpty()) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							Boolean.valueOf(true));
				} else {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							Boolean.valueOf(false));
				}
			} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
				// Status cells: no value gives an empty cell, detail items get list value ids,
				// listing rows get the first value's full status data.
				List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
				if (values.isEmpty()) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle);
				} else if (!isForListingDisplay) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(i -> i.getTopicFieldStatusListValue().getId().toString())
									.collect(Collectors.toList()));
				} else {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle, null,
							new TopicFieldStatusValueData(values.get(0).getTopicFieldStatusListValue().getId().toString(),
									buildTopicFieldStatusData(
											values.get(0).getTopicFieldStatusListValue().getTopicFieldStatus(),
											connectedUser),
									values.get(0).getTopicFieldStatusListValue().getOrder()));
				}
			} else {
				// Other list fields return list value ids; plain fields return the stored text of
				// each value.
				if (topicField.getFieldType().isList()) {
					List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(i -> i.getTopicFieldListValue().getId().toString())
									.collect(Collectors.toList()));
				} else {
					List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(TopicFieldValue::getFieldValue).collect(Collectors.toList()));
				}
			}
		}
	}

	/**
	 * Creates and saves a topic in a folder: generated key, version 1, order one past the folder's
	 * last topic, creator set to the connected user.
	 */
	private Topic saveNewTopic(User connectedUser, TopicFolder topicFolder, TopicType topicType,
			List<TopicItemFieldValueData> fieldsValues, String topicCategory) {
		// If the folder's last topic order is 7, the new topic gets order 8.
		Topic newTopic = new Topic(
				topicService.generateTopicKey(topicFolder.getProject(), topicFolder.getTopicCategory(),
						topicCategory),
				1, topicService.getLastTopicOrderByParentTopicFolder(topicFolder) + 1, connectedUser,
				topicFolder.getProject(), topicFolder, topicFolder.getTopicCategory(), topicType, true);
		// Values are attached before the first save so they are stored together with the topic.
		newTopic = prepareNewTopicValues(newTopic, fieldsValues, connectedUser);
		newTopic = topicService.save(newTopic);
		topicFieldHistoryService
				.save(new TopicFieldHistory(connectedUser, newTopic, TopicFieldHistoryActions.TOPIC_CREATION.name()));
		return newTopic;
	}

    /**
     * Turns submitted field values into entities attached to an unsaved topic, grouped by field
     * type; nothing is saved here except recently selected project users.
     */
    private Topic prepareNewTopicValues(Topic newTopic, List<TopicItemFieldValueData> fieldsValues, User connectedUser) {
        List<TopicFieldValue> values = new ArrayList<>();
        TopicFieldListValue topicFieldListValue;
        TopicFieldStatusListValue status = null;
        Sprint sprint = null;
        User selectedUser;
        TopicField topicField;
        List<TopicFieldUser> users = new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers = new ArrayList<>();
        List<SprintTopic> topicSelectedSprints = new ArrayList<>();
        for (TopicItemFieldValueData fieldValueData : fieldsValues) {
            topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
            // Application datasource fields (users, private users, statuses, sprints, scripts)
            // each get their own entity type.
            if (topicField.getFieldType().isApplicationDatasource()) {
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()) || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
                    // Each selected user is stored and also remembered as a recent selection of
                    // the connected user in the project; null entries are skipped.
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            selectedUser = userService.get(UUID.fromString(topicFieldValue));
                            users.add(new TopicFieldUser(topicField, selectedUser, newTopic));
                            projectService.saveRecentSelectedProjectUser(newTopic.getProject(), connectedUser, selectedUser);
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
                    // The creator always keeps access: if u1 submits private users [u2], the topic
                    // becomes private to u1 and u2. An empty list leaves the topic public.
                    if (!fieldValueData.getFieldValues().isEmpty() && !fieldValueData.getFieldValues().contains(connectedUser.getId().toString())) {
                        privateUsers.add(new TopicFieldPrivateUser(topicField, connectedUser, newTopic));
                    }
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            selectedUser = userService.get(UUID.fromString(topicFieldValue));
                            privateUsers.add(new TopicFieldPrivateUser(topicField, selectedUser, newTopic));
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            // Each status id becomes a field value pointing at that status list
                            // value.
                            status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                            values.add(new TopicFieldValue(topicField, null, status, newTopic, ""));
                        }
                    }

                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            sprint = sprintService.get(UUID.fromString(topicFieldValue));
                            // Each chosen sprint gets a link placed one past the sprint's current
                            // last order.
                            topicSelectedSprints.add(new SprintTopic(sprintService.getLastTopicOrderBySprint(sprint) + 1, newTopic, sprint));
                        }
                    }

                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
                    // A script is attached only when script data was sent.
                    if (fieldValueData.getTopicFieldScriptData() != null) {
                        newTopic.addTopicFieldScript(new TopicFieldScript(topicField, fieldValueData.getTopicFieldScriptData().getScript(), fieldValueData.getTopicFieldScriptData().getScriptLanguage(), fieldValueData.getTopicFieldScriptData().getHeight()));
                    }
                }
            } else if (topicField.getFieldType().isList()) {
                // List fields store one value per selected list entry.
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        topicFieldListValue = topicFieldService.getValueById(UUID.fromString(topicFieldValue));
                        values.add(new TopicFieldValue(topicField, topicFieldListValue, null, newTopic, ""));
                    }
                }
            } else if (fieldValueData.getFieldValues() != null && !fieldValueData.getFieldValues().isEmpty()) {
                String value = fieldValueData.getFieldValues().get(0);
                values.add(new TopicFieldValue(topicField, null, null, newTopic, value));
            }
        }
        // The collected lists replace the topic's collections before it is saved by the caller.
        newTopic.setTopicValues(values);
        newTopic.setTopicSelectedUsers(users);
        newTopic.setTopicSelectedSprints(topicSelectedSprints);
        newTopic.setTopicPrivateUsers(privateUsers);

        return newTopic;
    }

    /**
     * Creates and saves a sub-topic under a parent topic with the same value handling as
     * prepareNewTopicValues, except that sprint fields are not handled.
     */
    private Topic saveNewSubTopic(User connectedUser, Topic topic, TopicType topicType, List<TopicItemFieldValueData> topicFields) {

        TopicFieldListValue topicFieldListValue;
        List<TopicFieldValue> values = new ArrayList<>();
        TopicField topicField;
        User selectedUser;
        List<TopicFieldUser> users = new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers = new ArrayList<>();
        TopicFieldStatusListValue status = null;
        // Key from the sub-topic generator, version 1, order one past the parent's last sub-topic,
        // and project, folder and category copied from the parent.
        Topic newTopic = new Topic(topicService.generateSubTopicKey(topic.getProject(), topic.getTopicCategory()), 1, topicService.getLastTopicOrderByParentTopic(topic) + 1, connectedUser, topic.getProject(), topic.getFolder(), topic.getTopicCategory(), topicType, true);
        newTopic.setParentTopic(topic);
        for (TopicItemFieldValueData fieldValueData : topicFields) {
            topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
            if (topicField.getFieldType().isApplicationDatasource()) {
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()) ||
                        topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            selectedUser = userService.get(UUID.fromString(topicFieldValue));
                            users.add(new TopicFieldUser(topicField, selectedUser, newTopic));
                            projectService.saveRecentSelectedProjectUser(topic.getProject(), connectedUser, selectedUser);
                            System.out.println("finish");
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
                    // The creator is added to the private users when a non-empty list leaves them
                    // out.
                    if (!fieldValueData.getFieldValues().isEmpty() && !fieldValueData.getFieldValues().contains(connectedUser.getId().toString())) {
                        privateUsers.add(new TopicFieldPrivateUser(topicField, connectedUser, newTopic));
                    }
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            selectedUser = userService.get(UUID.fromString(topicFieldValue));
                            privateUsers.add(new TopicFieldPrivateUser(topicField, selectedUser, newTopic));
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                            values.add(new TopicFieldValue(topicField, null, status, newTopic, ""));
                            System.out.println("finish");
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
                    if (fieldValueData.getTopicFieldScriptData() != null) {
                        newTopic.addTopicFieldScript(new TopicFieldScript(topicField, fieldValueData.getTopicFieldScriptData().getScript(), fieldValueData.getTopicFieldScriptData().getScriptLanguage(), fieldValueData.getTopicFieldScriptData().getHeight()));
                    }
                }
            } else if (topicField.getFieldType().isList()) {
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        topicFieldListValue = topicFieldService.getValueById(UUID.fromString(topicFieldValue));
                        values.add(new TopicFieldValue(topicField, topicFieldListValue, null, newTopic, ""));
                    }
                }
            } else if (fieldValueData.getFieldValues() != null && !fieldValueData.getFieldValues().isEmpty()) {
                // Plain fields keep only the first submitted value.
                String value = fieldValueData.getFieldValues().get(0);
                values.add(new TopicFieldValue(topicField, null, null, newTopic, value));
            }
        }
        newTopic.setTopicValues(values);
        newTopic.setTopicSelectedUsers(users);
        newTopic.setTopicPrivateUsers(privateUsers);
        // Saved once with all collections attached; the parent's history gets SUB_TOPIC_ADD with
        // the new key.
        newTopic = topicService.save(newTopic);
        //add new sub topic history
        topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic, TopicFieldHistoryActions.SUB_TOPIC_ADD.name(), newTopic.getKey()));
        return newTopic;
    }

    /**
     * GET the progress of a bulk edit: status and number of topics edited so far.
     */
    @ApiOperation("Get bulk edit topic status")
    @GetMapping(value = "/edit-status/{id}", produces = "application/json")
    public ResponseEntity getEditTopicStatus(@PathVariable String id) {

        try {
            TopicBulkEditStatus status = topicService.getEditStatusById(UUID.fromString(id));
            String username = new QacoverageUtils().getConnectedUser();
            User connectedUser = userService.getUserByUsername(username);
            if (status == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            TopicEditStatusData returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);
        } catch (
                IllegalArgumentException exception) {
            return new ResponseEntity<MessageResponseData>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Replaces the stored values of one field on a topic with the submitted ones and writes a
     * history entry when the value set changed, then saves the topic.
     */
    private void patchTopicValues(Topic topic, TopicItemFieldValueData fieldValueData, User user){
        TopicFieldStatusListValue status=null;
        List<TopicFieldValue> values=new ArrayList<>();
        List<TopicFieldUser> users=new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers=new ArrayList<>();
        Sprint sprint=null;
        List<SprintTopic> topicSelectedSprints=new ArrayList<>();
        TopicField topicField=topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));

        if (topicField.getFieldType().isApplicationDatasource()){
            // User fields: every existing selection is deleted and its user id kept as an old
            // value, then the submitted users become the new selection.
            if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())
             || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())){
                List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();
                topicService.getFieldUsers(topic.getId(), topicField.getId()).forEach(item->{
                    topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getSelectedUser().getId()));
                    topicService.deleteTopicSelectedUser(item);
                });
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue!=null) {
                        users.add(new TopicFieldUser(topicField, userService.get(UUID.fromString(topicFieldValue)), topic));
                        topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(UUID.fromString(topicFieldValue)));
                        // Each newly selected user is also remembered as a recent selection of the
                        // editing user in the project.
                        projectService.saveRecentSelectedProjectUser(topic.getProject(), user, userService.get(UUID.fromString(topicFieldValue)));
                    }
                }

                // History is written when the sizes differ or a new id is missing from the old
                // ids: [A,B] to [B,A] writes nothing, [A] to [A,C] writes an entry.
                if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                        containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                     topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
            }
            else{
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())){

                    // Private users are all deleted before the new list is built.
                    topicService.getTopicFieldPrivateUsers( topic,topicField).forEach(item->{
                        topicService.deleteTopicPrivateUser(item);
                    });

                    // The editing user always keeps access to a private topic
                    if (!fieldValueData.getFieldValues().isEmpty() && !fieldValueData.getFieldValues().contains(user.getId().toString()))
                        privateUsers.add(new TopicFieldPrivateUser(topicField, user, topic));

                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue!=null)
                            privateUsers.add(new TopicFieldPrivateUser(topicField, userService.get(UUID.fromString(topicFieldValue)), topic));
                    }
                }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())){
                    List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                    List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

                    // Old status ids are the statuses behind the stored list values, collected
                    // before those values are deleted.
                    topicService.getFieldValues(topic.getId(), topicField.getId()).forEach(item->{
                        topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getTopicFieldStatusListValue().getTopicFieldStatus().getId()));
                        topicService.deleteTopicFieldValue(item);
                    });

                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue!=null) {
                            status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                            values.add(new TopicFieldValue(topicField, null, status, topic, ""));
                            // New ids are status ids too, so old and new are comparable.
                            topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(status.getTopicFieldStatus().getId()));
                        }
                    }

                    // Same rule as for users: a change of size or of members writes history.
                    if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                            containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                        topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
                }
                else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())){

                    TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue=new TopicFieldHistoryUpdateTextValue();

                    // An existing script is updated in place; a missing one is created for this
                    // topic and field with an empty old text.
                    TopicFieldScript topicScript = topicService.getTopicFieldScript(topic, topicField);

                    if (topicScript == null) {
                        topicScript = new TopicFieldScript();
                        topicScript.setTopic(topic);
                        topicScript.setTopicField(topicField);

                        topicFieldHistoryUpdateTextValue.setOldTextValue("");
                    }
                    else{
                        topicFieldHistoryUpdateTextValue.setOldTextValue(topicScript.getScript());
                    }

                    // The script is only changed and saved when script data was sent.
                    if (fieldValueData.getTopicFieldScriptData()!=null){
                        fieldValueData.getTopicFieldScriptData().getHeight();

                        topicScript.setScript(fieldValueData.getTopicFieldScriptData().getScript());
                        topicScript.setScriptLanguage(fieldValueData.getTopicFieldScriptData().getScriptLanguage());
                        topicScript.setHeight(fieldValueData.getTopicFieldScriptData().getHeight());

                        topicFieldHistoryUpdateTextValue.setNewTextValue(fieldValueData.getTopicFieldScriptData().getScript());

                        topicScript = topicService.saveTopicScript(topicScript);
                    }

                    // Compared ignoring case, so changing only letter case writes no history.
                    if (!topicFieldHistoryUpdateTextValue.getOldTextValue().equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue()))
                         topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, List.of(topicFieldHistoryUpdateTextValue)));

                }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())){
                    List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                    List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

                    // Old values are the ids of the sprints the topic is currently placed in.
                    topic.getTopicSelectedSprints().forEach(item->{
                        topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getSprint().getId()));
                    });
                    if (!fieldValueData.getFieldValues().isEmpty()) {
                        for (String topicFieldValue : fieldValueData.getFieldValues()) {
                            if (topicFieldValue!=null) {

                                // Each selected sprint is processed in turn.
                                sprint = sprintService.get(UUID.fromString(topicFieldValue));
                                topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(sprint.getId()));

                                // Every version of the topic leaves the sprints other than the selected one
                                for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                                    SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topicVersion, sprint);

                                    if (existingSprintTopic!=null)
                                        deleteSprintTopic(existingSprintTopic, topicVersion, user);
                                }

                                // If the topic is not yet in the chosen sprint, every version of
                                // its key is added, each one past the sprint's last order, with an
                                // ADDED_TO_SPRINT historization.
                                if (sprintService.getTopicSprintBySprintAndTopic(sprint, topic)==null) {

                                    for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                                        topicSelectedSprints.add(new SprintTopic(sprintService.getLastTopicOrderBySprint(sprint) + 1, topicVersion, sprint));
                                        addSprintTopic(topicVersion, sprint, user);
                                    }
                                }
                            }
                        }
                    }else {
                        // An empty selection takes every version of the key out of its sprint,
                        // closing the sprint order gap and writing REMOVED_FROM_SPRINT.
                        for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                            SprintTopic sprintTopic = sprintService.getTopicSprintByTopic(topicVersion);

                            if (sprintTopic != null) {
                                    topic.removeTopicFieldSprint(sprintTopic);
                                    deleteSprintTopic(sprintTopic, topicVersion, user);
                            }
                        }
                    }

                    // Sprint changes are logged with the same size-and-members rule.
                    if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                            containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                        topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));

                }
            }

        }else if (topicField.getFieldType().isList()){
            List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
            List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

            // List fields: old list value ids are collected and the stored values deleted before
            // the new ones are built.
            topicService.getFieldValues(topic.getId(), topicField.getId()).forEach(item->{
                topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getTopicFieldListValue().getId()));
                topicService.deleteTopicFieldValue(item);
            });

            for (String topicFieldValue : fieldValueData.getFieldValues()){
                if (topicFieldValue!=null) {
                    values.add(new TopicFieldValue(topicField, topicFieldService.getValueById(UUID.fromString(topicFieldValue)), null, topic, ""));
                    topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(UUID.fromString(topicFieldValue)));
                }
            }

            if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                    containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
        }else{
            TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue=new TopicFieldHistoryUpdateTextValue();

            // Text fields: the old text is read first; a missing value counts as an empty string.
            TopicFieldValue oldValue=topicService.getFieldValueStr(topic.getId(), topicField.getId());
            topicFieldHistoryUpdateTextValue.setOldTextValue(oldValue!=null?oldValue.getValue():"");
            topicFieldHistoryUpdateTextValue.setNewTextValue("");

            // With a null value list the stored value is kept and the new text stays empty.
            if (fieldValueData.getFieldValues()!=null){
                topicService.deleteTopicFieldValue(oldValue);

                // Each non-null entry becomes a value, and the new text for history is the last
                // entry: ["a","b"] stores both and logs "b".
                for (String topicFieldValue : fieldValueData.getFieldValues()){
                    if (topicFieldValue!=null)
                        values.add(new TopicFieldValue(topicField,null,null,topic, topicFieldValue));
                    topicFieldHistoryUpdateTextValue.setNewTextValue(topicFieldValue!=null?topicFieldValue:"");
                }
            }

            System.out.println(topicFieldHistoryUpdateTextValue.getOldTextValue());
            System.out.println(topicFieldHistoryUpdateTextValue.getNewTextValue());

            // Compared ignoring case, so "Foo" to "foo" writes no history.
            if (!topicFieldHistoryUpdateTextValue.getOldTextValue().equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue()))
            topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, List.of(topicFieldHistoryUpdateTextValue)));
        }

        // The lists built in this call are passed to the topic's setters before the save.
        topic.setTopicValues(values);
        topic.setTopicSelectedUsers(users);
        topic.setTopicSelectedSprints(topicSelectedSprints);
        topic.setTopicPrivateUsers(privateUsers);

        // Saved once normally, then through the double save that marks the topic as modified.
        topicService.save(topic);
        forceUpdatedAtTopicValue(topic);
    }

    // Saves the topic twice with a temporarily changed creator so that it is written as modified
    public void forceUpdatedAtTopicValue(Topic topic){
        // The creator is put back before the second save, so the stored creator is unchanged.
        User creator=topic.getUser();
        topic.setUser(null);
        topicService.save(topic);

        topic.setUser(creator);
        topicService.save(topic);
    }

    /**
     * Writes an ADDED_TO_SPRINT historization with the topic's current status; the sprint link
     * itself is created by the caller.
     */
    private void addSprintTopic(Topic topic,Sprint sprint,User user){
        sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprint, SprintTopicHistorizationActions.ADDED_TO_SPRINT.name(), user, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus()));
    }

    /**
     * Takes a topic out of a sprint: closes the order gap, records REMOVED_FROM_SPRINT with the
     * current status, then deletes the link.
     */
    private void deleteSprintTopic(SprintTopic sprintTopic,Topic topic,User connectedUser){
        // Runs first because getTopicsAfterSelected needs the link to still exist.
        reorderTopicsAfterDelete(sprintTopic);

        sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprintTopic.getSprint(), SprintTopicHistorizationActions.REMOVED_FROM_SPRINT.name(), connectedUser, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus()));

        sprintService.deleteSprintTopic(sprintTopic);
    }

    /**
     * Every sprint link after the given one moves up by one: removing order 3 of 5 turns 4 and 5
     * into 3 and 4.
     */
    private void reorderTopicsAfterDelete(SprintTopic sprintTopic){

        List<SprintTopic> nextTopics = sprintService.getTopicsAfterSelected(sprintTopic);

        for (SprintTopic sprintTp : nextTopics){
            int oldOrder=sprintTp.getOrder();
            sprintTp.setOrder(oldOrder-1);

            sprintService.saveSprintTopic(sprintTp);
        }
    }

    /**
     * Checks submitted values against the field's type; malformed ids make it return false instead
     * of throwing. Field types not listed here accept any value.
     */
    private boolean checkTopicFieldUsed(TopicField topicField, ProjectMenuTopicCategoryScreen topicTypeScreenUsed, Project project,TopicItemFieldValueData fieldValueData){
        try{
            if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()) || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())){

                // User fields and private user fields share the same membership rule.
                return checkProjectUsersListField(fieldValueData, project);
            }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())){

                return checkProjectUsersListField(fieldValueData, project);
            }
            else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())){

                return checkStatusListField(fieldValueData);
            }
            else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())){
                return checkSprintListField(fieldValueData);
            }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())){
                return checkScriptField(fieldValueData);
            }
            else if (topicField.getFieldType().isList()){
                // Null entries are skipped; any other entry must be an existing list value.
                for (String value : fieldValueData.getFieldValues()){
                    if (value!=null) {
                        if (topicFieldService.getValueById(UUID.fromString(value)) == null)
                            return false;
                    }
                }

                return true;
            }

            return true;
        } catch (IllegalArgumentException exception){
            return false;
        }
    }

    /**
     * Adds linked test cases, tickets and requirements to a row, each only when the user may
     * manage or view that category.
     */
    private TopicData setLinkedTopicsIfExist(Topic topic, TopicData returnedData, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        UserProjectRole projectRole = null;
        // Super administrators have no project role lookup; the role stays null and is not
        // consulted for them.
        if (!connectedUser.isSuperAdministrator())
            projectRole = projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()).getUserProjectRole();

        if (connectedUser.isSuperAdministrator() || QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectRole, Arrays.asList("MANAGE_TEST_CASE", "VIEW_TEST_CASE"))){
            returnedData.setLinkedTestCases(getLinkedTestCasesData(topic, connectedUser));
        }
        if (connectedUser.isSuperAdministrator() || QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectRole, Arrays.asList("MANAGE_BACKLOG", "VIEW_BACKLOG"))){
            returnedData.setLinkedTickets(getLinkedTicketsData(topic, connectedUser));
        }
        if (connectedUser.isSuperAdministrator() || QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectRole, Arrays.asList("MANAGE_REQUIREMENT", "VIEW_REQUIREMENT"))){
            returnedData.setLinkedRequirements(getLinkedRequirementsData(topic, connectedUser));
        }

        return returnedData;
    }

    /**
     * Every non-null user id must name an existing, enabled user who is a super administrator or a
     * member of the project.
     */
    private boolean checkProjectUsersListField(TopicItemFieldValueData fieldValueData, Project project){
        for (String value : fieldValueData.getFieldValues()){
            if (value!=null){
                User selectedUser=userService.get(UUID.fromString(value));
                // !noneMatch is an anyMatch: the user's projects must include this project's id.
                if (!(selectedUser!=null && selectedUser.isEnabled() && (selectedUser.isSuperAdministrator() ||
                        !selectedUser.getProjects().stream().noneMatch(proj->proj.getId().equals(project.getId())))))
                    return false;
            }
        }

        return true;
    }

    /**
     * Unlike user lists, a null entry here is refused.
     */
    private boolean checkStatusListField(TopicItemFieldValueData fieldValueData){
        for (String value : fieldValueData.getFieldValues()){
            if (value==null || topicFieldService.getStatusValueById(UUID.fromString(value))==null)
                return false;
        }

        return true;
    }

    /**
     * Script data is optional, but when present it must carry both a script and a language.
     */
    private boolean checkScriptField(TopicItemFieldValueData fieldValueData){
        if (fieldValueData.getTopicFieldScriptData()!=null){
            if (fieldValueData.getTopicFieldScriptData().getScript()==null || fieldValueData.getTopicFieldScriptData().getScriptLanguage()==null)
                return false;
        }

        return true;
    }

    /**
     * Every entry must be a non-null id of an existing sprint.
     */
    private boolean checkSprintListField(TopicItemFieldValueData fieldValueData) {
        for (String value : fieldValueData.getFieldValues()) {
            if (value == null || sprintService.get(UUID.fromString(value)) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the gap left by a topic in its parent: each later sibling moves up one, so removing
     * order 2 of 4 makes 3 and 4 into 2 and 3.
     */
    private void reorderTopicsAfterDelete(Topic topic) {
        List<Topic> nextTopics = topicService.getTopicsUnderParentAfterSelected(topic);
        int oldOrder;
        for (Topic nextTopic : nextTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder - 1);
            topicService.save(nextTopic);
        }
    }

    /**
     * Same gap closing among the sub-topics of one parent.
     */
    private void reorderSubTopicsAfterDelete(Topic subTopic) {
        List<Topic> nextSubTopics = topicService.getSubTopicsInTopicAfterSelected(subTopic);
        int oldOrder;
        for (Topic nextTopic : nextSubTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder - 1);
            topicService.save(nextTopic);
        }
    }

    /**
     * Upward move: the topic lands one past the target and the topics returned as between move
     * down one; from 5 to after 2, the topic becomes 3 and, if 3 and 4 are returned, they become 4
     * and 5.
     */
    private void reorderTopicsUpMove(Topic topic, Topic afterTopic) {
        List<Topic> topicsToMove = topicService.getTopicsBetweenSelected(topic, afterTopic);
        int oldOrder;

        // Saved before the others shift, each saved on its own.
        topic.setOrder(afterTopic.getOrder() + 1);
        topicService.save(topic);
        for (Topic topicToMove : topicsToMove) {
            oldOrder = topicToMove.getOrder();
            topicToMove.setOrder(oldOrder + 1);
            topicService.save(topicToMove);
        }
    }

    /**
     * Downward move: the topic takes the target's order and the topics returned as between move up
     * one; from 2 to after 5, the topic becomes 5 and, if 3 to 5 are returned, they become 2 to 4.
     */
    private void reorderTopicsDownMove(Topic topic, Topic afterTopic) {
        List<Topic> topicsToMove = topicService.getTopicsBetweenSelected(topic, afterTopic);
        int oldOrder;

        topic.setOrder(afterTopic.getOrder());
        topicService.save(topic);
        for (Topic topicToMove : topicsToMove) {
            oldOrder = topicToMove.getOrder();
            topicToMove.setOrder(oldOrder - 1);
            topicService.save(topicToMove);
        }
    }

    /**
     * Moves a topic to order 1: the topics before it shift down one, so from 4 the topics at 1 to
     * 3 become 2 to 4.
     */
    private void reorderTopicsAfterMoveToFirst(Topic topic) {
        List<Topic> nextTopics = topicService.getTopicsBeforeSelected(topic);
        int oldOrder;

        for (Topic nextTopic : nextTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder + 1);
            topicService.save(nextTopic);
        }
        topic.setOrder(1);
        topicService.save(topic);
    }

    /**
     * Builds the folder tree of a category in a project as a flat map keyed by folder id, with a
     * "root" entry listing the root folders.
     */
    private Map<String, Object> buildTopicFoldersList(Project project, TopicCategory topicCategory, User connectedUser) {
        LinkedHashMap<String, Object> returnedList = new LinkedHashMap<>();
        List<TopicFolder> rootFolders = this.topicFolderService.getAllRootFoldersByProjectAndTopicCategory(project,
                topicCategory);

        // The root entry counts every topic of the category in the project, with the same number
        // in both count slots.
        addItemToFoldersList(true, null, rootFolders, returnedList, project, topicCategory, connectedUser);
        return loopFolders(rootFolders, returnedList, project, topicCategory, connectedUser);
    }

    /**
     * Adds an entry for each folder at one level, then recurses into each folder's children, so a
     * tree of any depth is added level by level.
     */
    public Map<String, Object> loopFolders(List<TopicFolder> folders, Map<String, Object> returnedList, Project project,
                                           TopicCategory topicCategory, User connectedUser) {
        List<List<TopicFolder>> subFolders = new LinkedList<>();
        Iterator<TopicFolder> folderItemIterator = folders.iterator();
        while (folderItemIterator.hasNext()) {
            TopicFolder folder = folderItemIterator.next();
            addItemToFoldersList(false, folder, folder.getChildrenTopicFolders(), returnedList, project, topicCategory, connectedUser);
            // Folders without children are not recursed into, which ends the recursion.
            if (!folder.getChildrenTopicFolders().isEmpty()) {
                subFolders.add(folder.getChildrenTopicFolders());
            }
        }
        for (List<TopicFolder> loopFolder : subFolders) {
            loopFolders(loopFolder, returnedList, project, topicCategory, connectedUser);
        }
        return returnedList;
    }

    /**
     * Puts one tree entry: the folder id, its child folder ids and its counts.
     */
    private Map<String, Object> addItemToFoldersList(boolean isRoot, TopicFolder folder, List<TopicFolder> subFolders, Map<String, Object> returnedList, Project project, TopicCategory category, User connectedUser) {
        if (isRoot) {
            int count = topicService.countAllTopicsByProjectAndCategory(project, category);
            returnedList.put("root", new TopicFolderData("root", subFolders.stream().map(f -> f.getId().toString()).collect(Collectors.toList()),
                    new TopicFolderDetailsData("root", count, count)));
        } else {
            // A folder entry holds its title, its own topic count for the user and countAllTopics
            // seeded with that count.
            returnedList.put(folder.getId().toString(), new TopicFolderData(folder.getId().toString(), subFolders.stream().map(f -> f.getId().toString()).collect(Collectors.toList()),
                    new TopicFolderDetailsData(folder.getTitle(), folder.getTopicsCount(connectedUser), folder.countAllTopics(folder, folder.getTopicsCount(connectedUser)))));
        }
        return returnedList;
    }

    /**
     * Builds the response for a topic status: titles sorted alphabetically, account name, creation
     * date in the user's time zone, icon path and colour.
     */
    public TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        List<TopicFieldStatusTitleData> titles = new ArrayList<>();

        // Titles are sorted by text, not by language.
        Comparator<TopicFieldStatusTitle> ascendingComparator =
                Comparator.comparing(TopicFieldStatusTitle::getTitle);

        List<TopicFieldStatusTitle> topicFieldStatusTitles =
                topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId()).stream().sorted(ascendingComparator).collect(Collectors.toList());

        Avatar avatar = topicFieldStatus.getAvatar();

        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // With an avatar the path points into universal-avatars/STATUS_FIELD; otherwise it points
        // at the uploaded icon under the status's account attachments.
        String iconPath = avatar != null ? baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() +
                        "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId()
                        + topicFieldStatus.getIcon().getExtension();
        String mediaId = null;
        String avatarKey = null;
        // Exactly one of avatarKey and mediaId is set, depending on whether the status uses a
        // shared avatar or an uploaded icon.
        if (avatar != null) {
            avatarKey = topicFieldStatus.getAvatar().getKey();
        } else {
            mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        topicFieldStatusTitles.stream().forEach(e -> titles.add(new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

        return new TopicFieldStatusData(topicFieldStatus.getId().toString(), titles, topicFieldStatus.getAccount().getName(),
                dateFormatter.format(topicFieldStatus.getCreatedAt()), iconPath, avatarKey, mediaId,
                topicFieldStatus.getColor());
    }

    /**
     * For each media id: copies the temporary project file into the topic's attachment folder as
     * new media, and once it is on the server attaches it, rewrites the field URLs and removes the
     * temporary file and media.
     */
    private String patchTopicMedia(Topic topic, List<TopicPatchMediaData> topicPatchMediaData, User connectedUser) throws IOException {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // Topic attachments live under <folder>/attachments/<account id>/topic/<topic id>;
        // temporary uploads under the project's tmp-files folder.
        String workingDirTopic = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + topic.getAccount().getId().toString() + "/topic" + "/" + topic.getId().toString();
        String workingDirProject = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + topic.getProject().getAccount().getId().toString() + "/project" + "/" + topic.getProject().getId().toString() + "/tmp-files";
        String newValue = null;
        // One FTP connection serves every delete in the loop and is closed after it.
        FTPClient ftpClient = mediaService.connectFtpClient();
        for (TopicPatchMediaData topicPatchMedia : topicPatchMediaData) {
            for (String mediaId : topicPatchMedia.getMediaIds()) {
                Media media = mediaService.getById(UUID.fromString(mediaId));
                String oldValue, mediaProjectPath;
                // The full URL of the temporary file, which is also the text replaced in the field
                // value.
                mediaProjectPath = host + "/" + workingDirProject + "/" + media.getId().toString() + media.getExtension();
                Media newMedia = createAndUploadMedia(workingDirTopic, new File(mediaProjectPath), workingDirProject + "/" + media.getId().toString() + media.getExtension(), MediaTypes.TOPIC_ATTACHMENT);
                Media createdMedia = mediaService.getById(newMedia.getId());

                // Nothing is attached or removed unless the copied file is found on the server.
                boolean isUploaded = mediaService.checkFileOnFTPServer(workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                if (isUploaded) {
                    topicService.addAttachment(createdMedia, topic, connectedUser, false);
                    // size in bytes converted to megabytes
                    topic.getAccount().incrementAttachmentSize(Double.parseDouble("" + newMedia.getSizeBytes()) / 1048576);
                    oldValue = mediaProjectPath;
                    // newValue keeps only the last replacement, so the response shows the last
                    // rich text field rewritten.
                    newValue = replaceTopicFieldValueMediaPath(topicPatchMedia, topic, createdMedia, oldValue, workingDirTopic, host);
                    // The temporary file, its project media link and the original media are
                    // removed only after the topic copy is in place.
                    mediaService.deleteFileOnFTP(ftpClient, workingDirProject + "/" + media.getId() + media.getExtension());
                    projectService.deleteMediaProject(projectService.getProjectMediaByMediaId(media.getId()));
                    mediaService.deleteMedia(media.getId());
                }
            }
        }
        mediaService.disconnectFtpClient(ftpClient);
        return newValue;
    }

    /**
     * Replaces the temporary file URL with the topic attachment URL in a rich text value or in
     * every comment of a comment field; returns the new rich text, or null otherwise.
     */
    private String replaceTopicFieldValueMediaPath(TopicPatchMediaData topicPatchMedia, Topic topic, Media createdMedia, String mediaProjectPath, String workingDirTopic, String host) {
        String newValue;
        TopicField topicField = topicFieldService.get(UUID.fromString(topicPatchMedia.getFieldId()));
        if (topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name()) ||
                topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name())) {
            TopicFieldValue fieldValue = topicService.getFieldValueStr(topic.getId(), UUID.fromString(topicPatchMedia.getFieldId()));
            // Every occurrence of the old URL in the stored text is replaced with host/<topic
            // folder>/<media id><extension>.
            newValue = fieldValue.getValue().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
            fieldValue.setValue(newValue);
            topicService.saveFieldValue(fieldValue);
            return newValue;
        } else if (topicField.getFieldType().getName().equals(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
            // Comments are rewritten and saved one by one; nothing is returned for them.
            topicService.getTopicFieldComments(topic, topicField).forEach(comment -> {
                String newValue1 = comment.getComment().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                comment.setComment(newValue1);
                topicService.saveTopicComment(comment);
            });
        }
        return null;
    }

    /**
     * Creates a media record from a file name and copies the file on the FTP server into the
     * working folder under the new media id.
     */
    private Media createAndUploadMedia(String workingDir, java.io.File file, String path, MediaTypes mediaType) throws IOException {
        // The split is at the first dot: "report.final.pdf" gives name "report" and extension
        // ".final.pdf". A name without a dot makes substring throw
        // StringIndexOutOfBoundsException.
        String extension = file.getName().substring(file.getName().indexOf('.'));
        String fileName = file.getName().substring(0, file.getName().indexOf('.'));
        Media createdMedia = mediaService.createMedia(fileName, extension, mediaType, file.length());

        mediaService.copyFileOnFTP(createdMedia.getId(), path, extension, workingDir, mediaType);

        return createdMedia;
    }

    /**
     * Returns the screen the project menu assigns to a topic's type in the given stored category,
     * or null when there is none.
     */
    private ProjectMenuTopicCategoryScreen getProjectMenuScreen(Project project, String topicCategory, Topic topic) {
        System.out.println(project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).findFirst().orElse(null));
        return project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).findFirst().orElse(null);
    }

    /**
     * Delegates the whole move, including status updates, to the topic service.
     */
    private void moveTopicsToAnotherFolder(User connectedUser, List<String> topicsIds, TopicFolder topicFolder, TopicMoveStatus moveTopicStatus) {
        topicService.moveMutipleTopics(connectedUser, topicsIds, topicFolder, moveTopicStatus);
    }

    /**
     * Checks every topic before a move: it must exist, be manageable by the user, share the
     * destination folder's category and not already sit in that folder. Returns null when all
     * pass.
     */
    private ResponseEntity<MessageResponseData> checkTopicsToMove(List<String> topicsIds, TopicFolder topicFolder, User connectedUser, String topicCategory) {
        for (String id : topicsIds) {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Topics can only move into a folder of their own category.
            if (!topic.getTopicCategory().isEqualTo(topicFolder.getTopicCategory())) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            // Moving into the current folder is refused as INVALID_TOPIC_POSITION.
            if (topic.getFolder().isEqualTo(topicFolder)) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_POSITION.name()), HttpStatus.BAD_REQUEST);
            }
        }
        return null;
    }

}
