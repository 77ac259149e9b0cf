package com.ralvetro.qacoverage.rest.topic;

import com.mysql.cj.exceptions.DataTruncationException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.ImportTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.ImportTopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPostData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptStepData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /topic for creating topics one at a time or in bulk, and for checking an
 * account's topic cap. Cross-origin requests are accepted from any origin.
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
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TopicTestScriptService scriptService;

    @Autowired
    private TopicListViewService topicListViewService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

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
        // The user is resolved before any validation because the authorization check further down
        // needs it.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The category path segment is matched case-insensitively against TopicCategories. An
        // unknown name is rejected here, before any ID is parsed.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(
                    new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Malformed folder, topic type or field IDs make UUID.fromString throw
        // IllegalArgumentException, which the outer catch turns into INVALID_DATA with 400.
        try {
            TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // A cap of 0 means no limit. On-premise licenses divide the cap by four, rounding up:
            // 10 becomes (10 + 3) / 4 = 3, and 1 becomes 1.
            int maxTopicsNb = topicFolder.getProject().getAccount().getMaxTopicsNumber();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                maxTopicsNb = (maxTopicsNb + 3) / 4;
            }
            // Counts every topic in the folder's account, across all of its projects, not only
            // this project.
            if (maxTopicsNb != 0 &&
                    topicService.getAllInAccount(topicFolder.getProject().getAccount()).size() == maxTopicsNb) {
                return new ResponseEntity(
                        new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_REACHED.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // The required permission name comes from the category path segment, e.g. "test_case"
            // becomes "MANAGE_TEST_CASE". A non-null result is the ready-made error response.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFolder.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFolder.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            TopicType topicType = topicTypeService.get(UUID.fromString(topicPostData.getTopicTypeId()));
            if (topicType == null) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Finds the menu screen of the folder's category that is bound to the requested topic
            // type. It is null when the project menu does not offer that type.
            ProjectMenuTopicCategoryScreen usedScreen = topicFolder.getProject().
                    getProjectMenuSchema().getProjectMenuTopicCategory(topicFolder.getTopicCategory().getName()).
                    getProjectMenuTopicCategoryScreens().stream().
                    filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);

            // On-premise installs store category names hashed with the machine ID, so the request
            // value is hashed the same way before it is compared.
            String topicCategoryName = topicCategory.toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
            }
            // Rejects sub-types (type categories containing "SUB_"), types from another category,
            // and types whose screen is missing or hidden.
            if (topicType.getTopicTypeCategory().getName().contains("SUB_") ||
                    !topicType.getTopicCategory().getName().equalsIgnoreCase(topicCategoryName) ||
                    usedScreen == null || !usedScreen.isVisible()) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            } else {
                // Only visible fields of the screen count as required here. A hidden required
                // field is not demanded.
                List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().
                        getVisibleTopicFields().stream().filter(TopicField::isRequired).map(AbstractEntity::getId).
                        collect(Collectors.toList());

                // Each required field ID must appear in the request, even if its value is empty.
                // Empty values are caught per field below.
                if (!topicPostData.getTopicFields().stream().map(TopicItemFieldValueData::getFieldId).
                        map(UUID::fromString).collect(Collectors.toList()).containsAll(requiredFields)) {
                    return new ResponseEntity(
                            new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()),
                            HttpStatus.BAD_REQUEST);
                }
                // Bean validation errors are reported only after the required-field check. A
                // request failing both therefore gets MISSING_REQUIRED_FIELDS.
                if (bindingResult.hasErrors()) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);
                }
                // Every submitted field must exist, belong to the chosen screen, carry a value if
                // required, and pass checkTopicFieldUsed. The first failure aborts the request
                // before anything is saved.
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
                // The category is passed exactly as it came in the path, not upper-cased or
                // hashed.
                Topic newTopic = saveNewTopic(connectedUser, topicFolder, topicType, topicPostData.getTopicFields(), topicCategory);
                // Only the first selected sprint is linked through addSprintTopic.
                if (!newTopic.getTopicSelectedSprints().isEmpty()) {
                    addSprintTopic(newTopic, newTopic.getTopicSelectedSprints().get(0).getSprint(), connectedUser);
                }
                // The response holds the refreshed folder tree of the category, plus the new topic
                // under "newTopic".
                Map<String, Object> returnedObject = buildTopicFoldersList(topicFolder.getProject(), topicType.getTopicCategory(), connectedUser);
                newTopic.setCreatedAt(new Timestamp((new Date()).getTime()));
                // Column settings decide which field values buildTopicDataItem includes for the
                // new topic.
                List<TopicListViewColumn> topicCols = topicListViewService.getTopicsListViewColumns(connectedUser, topicCategory, topicFolder.getProject(), licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId());
                try {
                    returnedObject.put("newTopic", buildTopicDataItem(newTopic, connectedUser, true, true, new ArrayList<>(), topicCols, false));
                    return new ResponseEntity(returnedObject, HttpStatus.CREATED);
                } catch (MisconfigurationException e) {
                    e.printStackTrace();
                    return new ResponseEntity(e.getErrorMessage(), e.getStatus());
                }
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            System.out.println(exception.getMessage());
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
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
        // Access is checked at account level only. No project permission is needed to read the cap
        // status.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);

        if (account == null) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null)
            return userAccountValidity;

        // Same cap rule as topic creation: 0 means unlimited, and on-premise uses the quarter
        // rounded up.
        int maxTopicsNb = account.getMaxTopicsNumber();
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            maxTopicsNb = (maxTopicsNb + 3) / 4;
        }
        if (maxTopicsNb != 0 &&
                topicService.getAllInAccount(account).size() == maxTopicsNb) {
            // The reached state is answered with 401, the not-reached state with 200. Clients must
            // read the status as well as the message.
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
        // Bulk variant of addTopicByFolderAndTopicCategory. Each entry names its own folder and
        // topic type, all within one project.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            int maxTopicsNb = project.getAccount().getMaxTopicsNumber();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                maxTopicsNb = (maxTopicsNb + 3) / 4;
            }
            // The whole batch is checked against the cap up front. With an on-premise cap of 10
            // (so 3), 2 existing topics plus 2 imported gives 4 > 3, and the whole import is
            // refused.
            if (maxTopicsNb != 0 &&
                    topicService.getAllInAccount(project.getAccount()).size() + importTopicDataList.getTopics().size() > maxTopicsNb) {
                return new ResponseEntity(
                        new MessageResponseData(TopicControllerResponseMessages.MAX_TOPICS_NUMBER_REACHED.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            // Any license type other than SAAS gets the hashed category name. The create endpoint
            // hashes only for ON_PREMISE.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            for (ImportTopicData topicPostData : importTopicDataList.getTopics()) {
                // A folder from another project is answered as not found, the same as a missing
                // folder.
                TopicFolder topicFolder = topicFolderService.get(UUID.fromString(topicPostData.getFolderId()));
                if (topicFolder == null || topicFolder.getProject() == null ||
                        !project.getId().equals(topicFolder.getProject().getId())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                TopicType topicType = topicTypeService.get(UUID.fromString(topicPostData.getTopicTypeId()));
                if (topicType == null) {
                    return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                ProjectMenuTopicCategoryScreen usedScreen = topicFolder.getProject().
                        getProjectMenuSchema().getProjectMenuTopicCategory(topicFolder.getTopicCategory().getName()).
                        getProjectMenuTopicCategoryScreens().stream().
                        filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);
                // Unlike single creation, a screen that exists but is hidden is still accepted
                // here.
                if (topicType.getTopicTypeCategory().getName().contains("SUB_") ||
                        !topicType.getTopicCategory().getName().equalsIgnoreCase(categoryName) ||
                        usedScreen == null) {
                    return new ResponseEntity(
                            new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                            HttpStatus.BAD_REQUEST);
                } else {
                    List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().
                            getVisibleTopicFields().stream().filter(TopicField::isRequired).map(AbstractEntity::getId).
                            collect(Collectors.toList());
                    // A required field ID that is absent from the entry rejects the whole request
                    // at this entry.
                    if (!topicPostData.getTopicFields().stream().map(TopicItemFieldValueData::getFieldId).
                            map(UUID::fromString).collect(Collectors.toList()).containsAll(requiredFields)) {
                        return new ResponseEntity(
                                new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()),
                                HttpStatus.BAD_REQUEST);
                    }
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
                    // The topic is saved before its test script is processed, so script steps can
                    // refer to it.
                    Topic newTopic = saveNewTopic(connectedUser, topicFolder, topicType, topicPostData.getTopicFields(), topicCategory);
                    // Scripts are only stored for test-case topics. On-premise compares against
                    // the hashed "TEST_CASE" name, as done for the category above.
                    String tcCat = "TEST_CASE";
                    if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                        tcCat = LicenseValuesCryptor.sha1Encode(tcCat, licenseConfig.getOriginalMachineId());
                    }
                    // A script given for any other category is ignored without error.
                    if (topicType.getTopicCategory().getName().equalsIgnoreCase(tcCat) && topicPostData.getTestScript() != null) {
                        // GHERKIN, PLAIN_TEXT and ONE_RICH_STEP store one step with order 1. Only
                        // ONE_RICH_STEP keeps an expected result.
                        switch (topicPostData.getTestScript().getScriptType()) {
                            case "GHERKIN": {
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), null, "GHERKIN", 1);
                                break;
                            }
                            case "PLAIN_TEXT": {
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), null, "PLAIN_TEXT", 1);
                                break;
                            }
                            case "STEP_BY_STEP": {
                                // Each step's order is the topic's current last order plus one,
                                // read again after every save. Steps 1..n therefore follow the
                                // request's list order.
                                for (TopicTestScriptStepData stepData : topicPostData.getTestScript().getScriptSteps())
                                    saveTopicTestScriptStep(connectedUser, newTopic, stepData, null, null, "STEP_BY_STEP", scriptService.getLastStepOrderByTopic(newTopic) + 1);
                                break;
                            }
                            case "ONE_RICH_STEP": {
                                saveTopicTestScriptStep(connectedUser, newTopic, null, topicPostData.getTestScript().getScriptText(), topicPostData.getTestScript().getExpectedResult(), "ONE_RICH_STEP", 1);
                                break;
                            }
                            // An unrecognised script type still leaves the topic created, just
                            // without a script.
                            default: {
                                break;
                            }
                        }
                    }
                }

            }
            // The category for the folder tree is looked up by the same name form that was
            // compared above: hashed unless the license is SAAS.
            return new ResponseEntity(buildTopicFoldersList(project, topicCategoryService.getTopicCategoryByName(categoryName), connectedUser), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

}
