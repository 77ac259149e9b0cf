package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicMoveStatuses;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.MoveTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicIdsData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchTypeData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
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
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Topic endpoints under /topic, open to any CORS origin. Each handler first resolves the connected
 * user and validates the category path segment against TopicCategories.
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
    private TopicTypeService topicTypeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SprintService sprintService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @ApiOperation(value = "Edit topic type by topic id and topic category ")
    @PatchMapping(value = "/{id}/{topicCategory}/change-topic-type", consumes = "application/json")
    public ResponseEntity editTopicTypeByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory,
                                                            @RequestBody TopicPatchTypeData topicPatchTypeData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The connected user is resolved first because every authorization check below needs its
        // id.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The path segment is uppercased before the enum check, so the category in the URL is
        // case-insensitive.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // A topic type id is required before any lookup happens.
        if (QacoverageUtils.isNullOrEmpty(topicPatchTypeData.getTopicTypeId())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // UUID.fromString throws IllegalArgumentException for a malformed id, which the catch
        // below turns into INVALID_DATA.
        try {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // A non-null result is a ready error response and is returned as is; null means the
            // user may proceed. The required permission is "MANAGE_" plus the uppercased category,
            // so a path segment "x" needs "MANAGE_X".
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
            // Both the topic and the requested type must belong to the category given in the path,
            // compared case-insensitively against the plain or hashed name.
            if (!topic.getTopicCategory().getName()
                    .equalsIgnoreCase(categoryName)
                    || !topicType.getTopicCategory().getName()
                    .equalsIgnoreCase(categoryName)) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // The type is only accepted if the project's menu for this category has a screen bound
            // to that type.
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
        // Same naming rule as for edits: SaaS uses the uppercased category, other licenses its
        // hash with the machine id. The result is used for category lookups and passed to
        // topicService.delete.
        final String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        Project project = null;
        List<String> ids = idsList.getTopicIds();
        // An "all" entry anywhere in the list replaces the whole list. With folderId "all" every
        // topic of the project in this category is taken; otherwise every topic of the given
        // folder is.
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
            // An empty folder or project yields an empty list, so nothing is deleted.
            ids = topics.stream()
                    .map(item -> item.getId().toString())
                    .collect(Collectors.toList());
            System.out.println("ids to delete : " + ids);
        }
        try {
            // The loop stops at the first missing, malformed or unauthorized id. Nothing in this
            // method undoes deletions already made for earlier ids in the same request.
            for (String id : ids) {
                Topic topic = topicService.get(UUID.fromString(id));
                if (topic == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                        Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
                if (userAccountValidity != null)
                    return userAccountValidity;

                // Sprint data is cleared before topicService.delete removes the topic. The sprint
                // field link is removed first, then sprint ordering is adjusted, then
                // historization, then the SprintTopic row itself.
                SprintTopic sprintTopic = sprintService.getTopicSprintByTopic(topic);
                if (sprintTopic != null) {
                    topic.removeTopicFieldSprint(sprintTopic);
                    // The sprint-side reorder runs while the SprintTopic still exists, before
                    // deleteSprintTopic removes it.
                    this.reorderTopicsAfterDelete(sprintTopic);
                    sprintService.deleteSprintHistorizationByTopic(topic);
                    sprintService.deleteSprintTopic(sprintTopic);
                }
                // The response is built from the project of the last topic deleted in the loop.
                // With an empty id list and no "all" entry the loop never runs, so project stays
                // null when passed to buildTopicFoldersList.
                project = topic.getProject();
                // Folder ordering is adjusted while the topic still exists with its current order
                // and folder, before topicService.delete.
                this.reorderTopicsAfterDelete(topic);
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
        return new ResponseEntity<>(this.buildTopicFoldersList(project, topicCategoryService.getTopicCategoryByName(categoryName), connectedUser), HttpStatus.OK);
    }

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
        // A null id list is rejected, but an empty list passes and reaches the check and the move
        // with no topics.
        if (QacoverageUtils.isNullOrEmpty(moveTopicData.getFolderId()) || moveTopicData.getTopicsIds() == null) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Same category naming rule as for edits and deletes.
        final String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

        try {
            TopicFolder destFolder = topicFolderService.get(UUID.fromString(moveTopicData.getFolderId()));
            if (destFolder == null) {
                return new ResponseEntity<>(new MessageResponseData(
                        TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The source project is only required when both the id list and folderId are "all";
            // otherwise a missing project is tolerated.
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
                // The expanded ids are written back onto the request object, so the check and the
                // move below both see the full list.
                moveTopicData.setTopicsIds(topics.stream()
                        .map(item -> item.getId().toString())
                        .collect(Collectors.toList()));
            }
            // Validation runs before the status record is saved, so a rejected request leaves no
            // TopicMoveStatus behind.
            ResponseEntity checkTopicsToMoveResponse = this.checkTopicsToMove(moveTopicData.getTopicsIds(), destFolder, connectedUser, topicCategory);
            if (checkTopicsToMoveResponse != null) {
                return checkTopicsToMoveResponse;
            }
            // The status record starts as IN_PROGRESS with 0 moved topics and is handed to the
            // move.
            TopicMoveStatus moveTopicStatus = topicService.saveTopicMoveStatus(new TopicMoveStatus(TopicMoveStatuses.IN_PROGRESS, 0));
            this.moveTopicsToAnotherFolder(connectedUser, moveTopicData.getTopicsIds(), destFolder, moveTopicStatus);
            // Count and status are read from the status object after moveTopicsToAnotherFolder
            // returns; the id identifies the saved TopicMoveStatus record.
            HashMap<String, Object> returnedData = new HashMap<>();
            returnedData.put("topicMoveStatusId", moveTopicStatus.getId().toString());
            returnedData.put("movedTopicsNumber", moveTopicStatus.getMovedTopicsNumber());
            returnedData.put("topicMoveStatus", moveTopicStatus.getStatus().name());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "Reorder topic")
    @PatchMapping(value = "/reorder/{id}/{topicCategory}", produces = "application/json")
    public ResponseEntity reorderTopic(@PathVariable String id, @PathVariable String topicCategory,
                                       @RequestBody MoveTopicData moveTopicData) {
        // The category path segment here only drives validation and the permission name.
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
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;
            // "first" is matched case-insensitively. Any other value must be the UUID of the topic
            // to place this one after.
            if (moveTopicData.getAfter().equalsIgnoreCase("first")) {
                this.reorderTopicsAfterMoveToFirst(topic);
            } else {
                Topic afterTopic = topicService.get(UUID.fromString(moveTopicData.getAfter()));
                if (afterTopic == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                // Reordering only happens within one folder; the anchor topic must share the moved
                // topic's folder.
                if (!afterTopic.getFolder().isEqualTo(topic.getFolder())) {
                    return new ResponseEntity<>(
                            new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_MISMATCH.name()),
                            HttpStatus.BAD_REQUEST);
                }
                // A topic with a lower order placed after one with a higher order moves down, for
                // example order 2 after order 5. Equal or higher order moves up, for example order
                // 5 after order 2.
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

}
