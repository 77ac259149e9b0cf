package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicCloneData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicStatusPatchData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptStepData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicOrderService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /topic, accepting cross-origin requests from any origin. Category path
 * values are matched against TopicCategories after upper-casing.
 */
@RestController
@RequestMapping("/topic")
@CrossOrigin("*")
@Api(value = "/topic")
public class TopicController {

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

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
    private TopicFieldStatusService topicFieldStatusService;

    @Autowired
    private TopicTestScriptService scriptService;

    @Autowired
    private TopicListViewService topicListViewService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private TopicOrderService topicOrderService;
    

    /**
     * Clone a list of topics into other topics
     */
    @ApiOperation(value = "Clone topic using given options")
    @PostMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}/clone", produces = "application/json")
    public ResponseEntity cloneTopic(
            @PathVariable String topicCategory, @PathVariable String projectId,
            @PathVariable String folderId, @RequestBody TopicCloneData topicCloneData)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        TopicFolder topicFolder, destTopicFolder;
        List<Topic> topics = new ArrayList<>();

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The category is upper-cased before validation, so the path value is case-insensitive
        // here.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(
                    TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The destination folder is required before any lookup or permission check is made.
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

            Project destProject = destTopicFolder.getProject();
            // The destination is authorised before any source topic is loaded. The user needs
            // MANAGE_ plus the upper-cased category, for example MANAGE_TEST_CASE, in the
            // destination project.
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

            // SaaS licenses look categories up by the upper-cased name itself. Other licenses look
            // them up by sha1Encode of that name with the original machine id, so the same path
            // value resolves to a different stored name per installation.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                    ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            Project project = null;
            // A null or empty id list is answered with 400 INVALID_DATA by the else branch below.
            if (topicCloneData.getTopicIds() != null && !topicCloneData.getTopicIds().isEmpty()) {
                List<String> ids = topicCloneData.getTopicIds();
                // A single "all" anywhere in the list replaces every other id given. The source is
                // then the whole project's category when folderId is also "all", otherwise the one
                // folder.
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
                    // If the folder or project holds no topics, ids is empty and the loop never
                    // runs. Cloning then starts with an empty list, and project stays null in the
                    // single-folder case.
                    ids = topics.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
                    System.out.println("ids = " + ids);
                    // the topics are collected again below while each id is checked
                    topics = new ArrayList<>();
                }

                for (String id : ids) {
                    Topic topic = topicService.get(UUID.fromString(id));
                    if (topic == null) {
                        return new ResponseEntity(new MessageResponseData(
                                TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    topics.add(topic);
                    // This is overwritten on every pass, so the project handed to
                    // cloneMultipleTopics is the project of the last topic in the list.
                    project = topic.getProject();

                    // Every source topic's own project is authorised with the same MANAGE_
                    // permission. Any failure returns before a clone status row is created, so
                    // nothing is cloned partly.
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
                    // comparison is case-sensitive, unlike the upper-cased enum check above, so it
                    // fires only when the path holds TEST_CASE exactly.
                    if (topicCategory.equals(TopicCategories.TEST_CASE.name()) && topicCloneData.getCloneTestScript() == null) {
                        return new ResponseEntity(new MessageResponseData(
                                TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                    }

                }

                // The status row is saved before cloneMultipleTopics runs, and its id is what
                // getCloneStatusById reads. The map below is filled before the clone call, so the
                // 201 response always reports IN_PROGRESS and 0 cloned topics.
                TopicCloneStatus cloneTopicStatus = topicService.saveTopicCloneStatus(new TopicCloneStatus(TopicCloneStatuses.IN_PROGRESS, 0));
                HashMap<String, Object> returnedData = new HashMap();
                returnedData.put("topicCloneStatusId", cloneTopicStatus.getId().toString());
                returnedData.put("clonedTopicsNumber", cloneTopicStatus.getClonedTopicsNumber());
                returnedData.put("topicCloneStatus", cloneTopicStatus.getStatus().name());
                topicService.cloneMultipleTopics(topics, project, destTopicFolder, topicCategory, topicCloneData.getCloneTestScript(),
                        topicCloneData.getCloneSubTask(), topicCloneData.getCloneTraceability(),
                        topicCloneData.getCloneAttachment(), licenseConfig.getLicenseType(),
                        licenseConfig.getOriginalMachineId(), connectedUser, cloneTopicStatus, topicCloneData.getTopicTitlePrefix());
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
            // A well-formed id with no stored status gives 404; a malformed id gives 400 from the
            // catch below.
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
            // Same rules as the clone status lookup: an unknown id gives 404 and a malformed id
            // gives 400.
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

        // The API page is 1-based, while the service takes a 0-based index, so page 1 becomes 0.
        int selectedPage = page - 1;
        int total = 0;
        List<Topic> topics = new ArrayList();

        List<UUID> folderIds = new ArrayList<>();
        // Only the given folder is searched; its subfolders are not added here.
        folderIds.add(topicFolder.getId());
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                ? topicCategory.toUpperCase()
                : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        TopicCategory topicCat = topicCategoryService.getTopicCategoryByName(categoryName);
        // The sort order is stored per user, category and project, and it is applied to both the
        // keyword and the plain fetch.
        TopicOrder order = topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, topicFolder.getProject());
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            topics = topicService.getAllPerPageAndKeyword(selectedPage, limit, search, folderIds, topicCategory, order);
            // The total is counted separately from the fetched page, so it covers every match in
            // the folder rather than the size of this page.
            total = topicService.countAllByKeyword(search, folderIds, connectedUser);
        } else {
            topics = topicService.getAllPerPage(selectedPage, limit, folderIds, topicCategory, order);
            total = topicService.countAll(folderIds, connectedUser);
        }

        return new TopicDataList(total,
                buildTopicsDataList(topicFolder.getProject(), topicCategory, topics, connectedUser, true, false));
    }

    /**
     * Patch a topic status
     */
    private TopicFieldStatusListValue patchTopicStatus(Topic topic, TopicStatusPatchData topicStatusPatchData) {
        // Only the first STATUS_LIST field found is used to resolve the status value. Every
        // STATUS_LIST value on the topic is then set to that same value.
        TopicField topicField = topic.getTopicValues().stream()
                .filter(value
                        -> value.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                .map(TopicFieldValue::getTopicField)
                .findFirst().orElse(null);

        if (topicField != null) {
            TopicFieldStatusListValue topicFieldStatusValue = topicFieldService
                    .getStatusValueByTopicFieldIdAndStatusId(
                            topicField,
                            topicFieldStatusService.get(UUID.fromString(topicStatusPatchData.getTopicStatusId())));

            topic.getTopicValues().stream()
                    .filter(value
                            -> value.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                    .forEach(value -> value.setTopicFieldStatusListValue(topicFieldStatusValue));
            forceUpdatedAtTopicValue(topic);

            return topicFieldStatusValue;
        }

        // With no status field on the topic, nothing is changed and an empty unsaved value is
        // returned.
        return new TopicFieldStatusListValue();
    }

    /**
     * Save a new topic test script step
     */
    private TopicTestScriptStep saveTopicTestScriptStep(User connectedUser, Topic topic,
            TopicTestScriptStepData testScriptStepData, String scriptText, String expectedResultText,
            String scriptType, int position) {
        TopicTestScript testScript = scriptService.getTestScriptByTopic(topic);
        TopicTestScriptStep testStep = null;
        // History records TEST_STEP_ADD in every branch, including when step 0 is rewritten.
        String historyStepAction = TopicFieldHistoryActions.TEST_STEP_ADD.name();

        // valueOf throws IllegalArgumentException for a name that is not a TopicTestScripts
        // constant. The default branch only covers constants not listed here, and it returns an
        // unsaved empty step.
        switch (TopicTestScripts.valueOf(scriptType)) {
            case PLAIN_TEXT:
                if (testScript == null) {
                    testScript = scriptService.saveTestScript(null, new TopicTestScript(scriptType, topic));
                    testStep = new TopicTestScriptStep(position, (scriptText != null) ? scriptText : "",
                            (expectedResultText != null) ? expectedResultText : "", testScript);
                } else {
                    // When a script exists, these single-step types reuse step 0 and overwrite its
                    // text, and position is ignored. A script with no steps makes get(0) throw
                    // IndexOutOfBoundsException.
                    testStep = testScript.getTopicTestScriptSteps().get(0);
                    // Only the plain text is replaced here; the stored expected result is left as
                    // it was, unlike ONE_RICH_STEP below.
                    testStep.setPlainText((scriptText != null) ? scriptText : "");
                }
                testStep = scriptService.saveTestScriptStep(connectedUser, testStep, historyStepAction);
                testScript.addTopicTestScriptStep(testStep);
                break;

            case STEP_BY_STEP:
                // STEP_BY_STEP always adds a new step at the given position rather than rewriting
                // an existing one. Null description, data or expected result are stored as empty
                // strings.
                testStep = new TopicTestScriptStep(
                        (testScriptStepData.getDescription() != null) ? testScriptStepData.getDescription() : "",
                        (testScriptStepData.getData() != null) ? testScriptStepData.getData() : "",
                        (testScriptStepData.getExpectedResult() != null) ? testScriptStepData.getExpectedResult() : "",
                        position, testScript);
                // The script is created first so the step can point at a persisted script before
                // the step itself is saved.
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

        // List view columns are loaded only for the main listing; sub-task and detail builds pass
        // an empty column list.
        if (isForListingDisplay && !isForSubTask) {
            listColumns = topicListViewService.getTopicsListViewColumns(connectedUser, topicCategory, project,
                    licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId());
        }

        for (Topic topic : topics) {
            if (isForSubTask) {
                TopicScreen topicTypeScreenSelected = topic
                        .getProject()
                        .getProjectMenuSchema()
                        .getProjectMenuTopicCategoryScreens().stream()
                        .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                        .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                        .map(TopicTypeScreen::getTopicScreen)
                        .findFirst().orElse(null);
                // If no screen matches, topicFields keeps whatever the previous topic in the loop
                // produced, or the empty list for the first topic.
                if (topicTypeScreenSelected != null) {

                    List<UUID> mandatoryFieldTypes = topicTypeService
                            .getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory())
                            .stream()
                            .map(AbstractEntity::getId)
                            .collect(Collectors.toList());

                    // Sub-tasks show only visible fields whose type is mandatory for the topic
                    // type's category, plus single-choice project user list fields.
                    topicFields = topicTypeScreenSelected
                            .getVisibleTopicFields()
                            .stream()
                            .filter(field -> QacoverageUtils.checkItemInList((field.getFieldType().getId()), mandatoryFieldTypes)
                            || field.getFieldType().getName()
                                    .equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()))
                            .collect(Collectors.toList());
                }

            } else if (!isForListingDisplay) {
                TopicScreen topicTypeScreenSelected = topic
                        .getProject()
                        .getProjectMenuSchema()
                        .getProjectMenuTopicCategoryScreens().stream()
                        .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                        .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                        .map(TopicTypeScreen::getTopicScreen)
                        .findFirst().orElse(null);

                // The project menu must hold a screen for the topic's type here; this branch has
                // no null check on the selected screen.
                topicFields = topicTypeScreenSelected.getVisibleTopicFields();

            }
            // Sub-tasks take their visibility from the parent topic, so a parent must be set. A
            // topic is shown when it has no private users or is private for the connected user.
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

}
