package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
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
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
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

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private TopicCategoryService topicCategoryService;

    @Autowired
    private TopicFolderService topicFolderService;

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

    @Autowired
    private TopicTestScriptService scriptService;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private ProjectMenuSchemaService projectMenuService;

    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    private SprintService sprintService;

    @Autowired
    private MediaService mediaService;

    @Autowired
    private TopicTraceabilityService topicTraceabilityService;

    @Autowired
    private TopicListViewService topicListViewService;

    @Autowired
    private TopicDefaultFieldService topicDefaultFieldService;

    @Autowired
    private ResourceBundleMessageSource messageSource;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;


    @Autowired
    TopicBulkEditBean topicBulkEditBean;

    @Autowired
    private SprintColumnService sprintColumnService;


    @Autowired
    private TopicOrderService topicOrderService;

    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Lists one page of topics in a folder. The checks run in a fixed order: the category must be
     * a known value, the folder id must parse and exist (404 if not), the user must be authorized,
     * and the account must have the category enabled. Only then is the list built.
     */
    @ApiOperation("Get All topics by folder and topic category per page")
    @GetMapping(value = "/{topicCategory}/folder/{folderId}", produces = "application/json")
    public ResponseEntity getAllTopicsByFolderAndTopicCategoryPerPage(@PathVariable String folderId, @PathVariable String topicCategory,
                                                                      @RequestParam(required = true) int page,
                                                                      @RequestParam(required = true) int limit,
                                                                      @RequestParam(required = false) String search,
                                                                      @RequestParam(required = false) String filter)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The category is upper-cased before the enum check, so the path segment is
        // case-insensitive. The same upper-cased form builds the MANAGE_ and VIEW_ permission
        // names below.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        TopicFolder topicFolder;
        try {
            topicFolder = this.topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // A null result means the user passed. Anything else is a ready error response and is
            // returned unchanged. Holding either the MANAGE_ or the VIEW_ permission for the
            // category is enough.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFolder.getProject().getAccount(),
                    this.projectService.getAssignedUserByProjectAndUser(topicFolder.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // The account's category list is matched in the form the license dictates. Under a
            // SAAS license it is the plain upper-cased category name. Otherwise it is the value
            // LicenseValuesCryptor.sha1Encode derives from that name and the original machine id.
            // So the same category can pass the enum check above and still be rejected here.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // The account is looked up again by name, and its category list decides whether this
            // category is enabled. A category that is valid but not enabled gets the same 400 as
            // an unknown one.
            if (!this.accountService.getByName(topicFolder.getProject().getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException exception) {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which becomes a
            // 400 INVALID_DATA. Any IllegalArgumentException raised by the service calls inside
            // the try block ends here too.
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            return new ResponseEntity(buildTopicsListData(page, limit, topicFolder, filter, search, connectedUser, topicCategory), HttpStatus.OK);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
    }

    /**
     * Lists one page of topics across a whole project. The check order is: the category must be
     * valid, the user's project role must grant MANAGE_ or VIEW_, the project must belong to the
     * user's account, the account must not be expired, and the category must be enabled for the
     * account.
     */
    @ApiOperation("Get All topics by   topic category per page")
    @GetMapping(value = "/{topicCategory}/project/{projectId}", produces = "application/json")
    public ResponseEntity getAllTopicsByTopicCategoryPerPage(@PathVariable String projectId, @PathVariable String topicCategory,
                                                             @RequestParam(required = true) int page,
                                                             @RequestParam(required = true) int limit,
                                                             @RequestParam(required = false) String search,
                                                             @RequestParam(required = false) String filter)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Project project;
        try {

            project = this.projectService.get(UUID.fromString(projectId));
            // Super administrators skip the role, account and expiry checks. They are still held
            // to the category checks.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
                    this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()).getUserProjectRole(),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()))) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
            }


            // A project from another account is reported as 400, not 403. The role check above
            // runs first, so a user without a role on the project gets 403 before reaching this
            // point.
            if (!connectedUser.isSuperAdministrator() && !project.getAccount().isEqualTo(connectedUser.getAccount()))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
            // check account expiration
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(project.getAccount())) {
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }

            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            return new ResponseEntity(buildTopicsByProjectListData(page, limit, project, topicCategory, filter, search, connectedUser), HttpStatus.OK);

        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }

    }

    /**
     * Returns the number of topics in one folder together with the folder's path. It uses the same
     * validation and authorization steps as the folder listing.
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
        // Only the given folder's id is counted. The connected user is passed along with it.
        int total = this.topicService.countAll(List.of(topicFolder.getId()), connectedUser);

        // A LinkedHashMap keeps insertion order, so topicsNb is serialized before foldersPath.
        LinkedHashMap<String, Object> returnedData = new LinkedHashMap<>();
        returnedData.put("topicsNb", total);
        returnedData.put("foldersPath", topicFolder.getPath());
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

}
