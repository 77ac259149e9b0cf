package com.ralvetro.qacoverage.rest.topic;

import com.mysql.cj.exceptions.DataTruncationException;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.SprintStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.sprint.dto.SprintControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicEditStatusData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints that patch topic field values, either for one topic or in bulk for a list, folder
 * or whole project, within one topic category.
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
    private SprintService sprintService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    TopicBulkEditBean topicBulkEditBean;

    /**
     * Patches one topic's field values, then returns the topic rebuilt with the fields visible on
     * its screen.
     */
    @ApiOperation(value = "Edit topic by id and topic category ")
    @PatchMapping(value = "/{id}/{topicCategory}", consumes = "application/json")
    public ResponseEntity editTopicByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory, @Valid @RequestBody TopicPatchData topicPatchData, BindingResult bindingResult) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        /** Get connected user details */
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Upper-casing makes the path value case-insensitive. An unknown category is rejected
        // before any topic lookup.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        // UUID.fromString throws IllegalArgumentException for a malformed id, which the first
        // catch turns into INVALID_DATA with 400.
        try {
            /** Check if the provided topic already exists */
            Topic topic = topicService.get(UUID.fromString(id));

            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // The category name takes two forms. A SaaS license uses the upper-cased path value as
            // it is, and any other license uses its sha1Encode with the original machine id. The
            // category checks and lookups below compare against this form, while the privilege
            // names always use the plain upper-cased value.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

            List<String> privs = Arrays.asList("MANAGE_".concat(topicCategory.toUpperCase()));

            // When this condition holds, EDIT_TEST_CASE_UNDER_TEST_RUN is added next to the
            // MANAGE_ privilege in the list passed to checkUserAuthorization.
            if (categoryName.equalsIgnoreCase("TEST_CASE") || categoryName.equalsIgnoreCase(LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId())))
                privs = Arrays.asList("MANAGE_".concat(topicCategory.toUpperCase()), "EDIT_TEST_CASE_UNDER_TEST_RUN");

            /** Check if connected user is authorized to edit the topic -> user associated to the topic account */
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), privs);

            // checkUserAuthorization returns a response only when access is refused, and that
            // response is sent back unchanged.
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

                // Each field is checked and then patched before the next field is read. If a later
                // field is rejected, the fields before it have already gone through
                // patchTopicValues when the error response is returned.
                if (!QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                // A required field may not be sent with null or empty values. A field that is not
                // required may be sent empty.
                if (topicField.isRequired() && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty()))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);

                /** Check if the given field can be used with the used screen */
                if (!checkTopicFieldUsed(topicField, usedScreen, topic.getProject(), fieldValueData))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);

                /** If the topic field type is sprint list, check if the topic is already added to a completed sprint */
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
                    if (!fieldValueData.getFieldValues().isEmpty()) {
                        // Only the first value of a sprint-list field is read as the sprint id.
                        // The lookup finds the topic's sprint entry for any sprint other than that
                        // one, and a COMPLETED one blocks the change with 401.
                        SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topic, sprintService.get(UUID.fromString(fieldValueData.getFieldValues().get(0))));

                        if (existingSprintTopic != null) {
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

            // The response lists only the fields visible on the screen of the topic's type.
            TopicData returnedData = buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false);

            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            // The exception carries its own message body and HTTP status, which are passed through
            // as they are.
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        } catch (DataTruncationException exception) {
            // A DataTruncationException is answered with UNSUPPORTED_TOPIC_VALUE_CHARACTERS and no
            // stack trace is printed.
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Validates a bulk patch for topics that share one project and one screen, records an
     * IN_PROGRESS status and hands the work to topicBulkEditBean.
     */
    @ApiOperation(value = "Edit multiple topics by ids and topic category ")
    @PatchMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}", consumes = "application/json")
    public ResponseEntity editMultipleTopicByIdsAndTopicCategory(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId, @Valid @RequestBody TopicPatchData topicPatchData, BindingResult bindingResult) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        /** Get connected user details */
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

        // An empty or missing id list is rejected before any lookup, so the "all" selection below
        // always has a list to search.
        if (topicPatchData.getTopicIds() == null || topicPatchData.getTopicIds().isEmpty())
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        // Declared outside the try so the catch blocks can mark an already saved bulk status as
        // FAILED. Errors raised before the status is created leave it null, and nothing is
        // recorded.
        TopicBulkEditStatus status = null;
        try {
            List<Topic> topics = new ArrayList<>();

            /** Check if the provided topics already exist, if not return topic not found */
            List<String> ids = topicPatchData.getTopicIds();

            // An "all" entry anywhere in the id list ignores the other ids and selects topics by
            // scope. With folderId "all" that is every topic of the project in this category;
            // otherwise it is every topic of the given folder.
            if (!ids.contains("all")) {
                // One unknown id aborts the whole request with 404 before anything is patched.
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

                // The category is looked up by the licensed name form computed above, not by the
                // raw path value.
                topics = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
            } else {
                TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));

                if (topicFolder == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                topics = topicFolder.getTopics();
            }

            /***** Step 1: check allowed category *****/
            /** Check if the provided topic and topic category are the same */
            if (!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName))
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            /** Check if the provided topics have the same project */
            if (topics.stream().map(Topic::getProject).map(AbstractEntity::getId).distinct().count() > 1)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.DIFFERENT_TOPIC_PROJECT_GIVEN.name()), HttpStatus.UNAUTHORIZED);

            // The distinct-project check above makes the first topic's project the project of
            // every topic in the batch.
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
                TopicType topicTypeToPatch = topicTypeService.get(UUID.fromString(topicPatchData.getTopicTypeId()));

                // A new topic type must belong to this category and resolve, in this project's
                // menu schema, to the same screen as the patched topics. This keeps the fields
                // validated below valid after the type changes.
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

                // Unlike the single-topic edit, every field is validated here before any topic is
                // written, so a rejected field leaves all topics untouched.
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
            // The status row is stored as IN_PROGRESS before the bulk patch starts. Its id, status
            // name and edited-topic count are what the caller gets back.
            status = topicService.saveTopicEditStatus(status);

            /** Build TopicEditStatusData as response */
            TopicEditStatusData returnedData = new TopicEditStatusData();

            // If saving returns null, an empty TopicEditStatusData is returned, but the patch
            // still runs with the null status.
            if (status != null)
                returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());

            topicBulkEditBean.patchMultipleTopics(topics, topicPatchData, connectedUser, status);

            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            // Marks the bulk status as FAILED so a stored IN_PROGRESS row does not stay open after
            // the request errors out.
            if (status != null) {
                status.setStatus(TopicEditStatuses.FAILED);

                topicService.saveTopicEditStatus(status);
            }
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
            if (status != null) {
                status.setStatus(TopicEditStatuses.FAILED);

                topicService.saveTopicEditStatus(status);
            }
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

}
