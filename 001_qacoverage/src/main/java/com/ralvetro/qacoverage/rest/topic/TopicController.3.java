package com.ralvetro.qacoverage.rest.topic;

import com.mysql.cj.exceptions.DataTruncationException;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.MoveSubTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPostData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for sub-topics and topic versions under /topic. Every endpoint takes a topic
 * category in the path, which must name a TopicCategories constant regardless of case, and the
 * upper-cased category also builds the MANAGE_ or VIEW_ permission names checked for the caller.
 */
@RestController
@RequestMapping("/topic")
@CrossOrigin(value = "*")
@Api(value = "/topic")
public class TopicController {

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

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
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Listing accepts either MANAGE_ or VIEW_ for the category, while every write endpoint
            // below requires MANAGE_.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Account category names are compared in their stored form. Under a SAAS license this
            // is the plain upper-cased name; under any other license it is the SHA-1 encoding of
            // that name with the original machine id, so the raw path value would never match.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());

            // The category must also be enabled for the topic's account, which is looked up again
            // by name. A valid enum value alone is not enough.
            if (!accountService.getByName(topic.getAccount().getName()).topicCategoriesContains(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // The client sends 1-based pages and the service takes 0-based ones, so page=1 reads
            // index 0 and page=3 reads index 2.
            int selectedPage = page - 1;
            int total = 0;
            List<Topic> subTopics;
            // Search using keyword
            if (!QacoverageUtils.isNullOrEmpty(search)) {
                subTopics = topicService.getAllSubTopicsPerPageAndKeyword(selectedPage, limit, search, topic);
                total = topicService.countAllSubTopicsByKeyword(search, topic);

            } else {
                subTopics = topicService.getAllSubTopicsPerPage(selectedPage, limit, topic);
                total = topicService.countAllSubTopics(topic);
            }
            return new ResponseEntity(new TopicDataList(total, buildTopicsDataList(topic.getProject(), topicCategory, subTopics, connectedUser, true, true)), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
    }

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
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            System.out.println("for topic " + topic.getKey());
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
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            System.out.println("topic category  " + categoryName);
            // Validate screen with topic type
            ProjectMenuTopicCategoryScreen usedScreen = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategory(topic.getTopicCategory().getName()).getProjectMenuTopicCategoryScreens().stream()
                    .filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topicType)).findFirst().orElse(null);

            // A sub-topic type is accepted only if its type category name contains "SUB_", its
            // topic category equals the parent's, and its category name equals categoryName
            // ignoring case. A matching screen must also exist and be visible.
            if (!topicType.getTopicTypeCategory().getName().contains("SUB_")
                    || !topicType.getTopicCategory().isEqualTo(topic.getTopicCategory())
                    || !topicType.getTopicCategory().getName().equalsIgnoreCase(categoryName)
                    || usedScreen == null || !usedScreen.isVisible()) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Required topic field validation
            List<UUID> requiredFields = usedScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields().stream()
                    .filter(TopicField::isRequired).map(AbstractEntity::getId).collect(Collectors.toList());

            // Every required field id must appear in the payload, and extra or repeated ids still
            // pass. A malformed id string makes UUID.fromString throw IllegalArgumentException,
            // which the catch turns into 400.
            if (!topicPostData.getTopicFields().stream()
                    .map(TopicItemFieldValueData::getFieldId)
                    .map(UUID::fromString).collect(Collectors.toList())
                    .containsAll(requiredFields)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
            }
            // Bean validation errors are reported only after the required-field check, so a
            // request failing both gets MISSING_REQUIRED_FIELDS.
            if (bindingResult.hasErrors()) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_HEIGHT.name()), HttpStatus.BAD_REQUEST);
            }

            // Topic fields validation
            Iterator<TopicItemFieldValueData> iterator = topicPostData.getTopicFields().iterator();
            while (iterator.hasNext()) {
                TopicItemFieldValueData fieldValueData = iterator.next();
                // A field entry without an id is rejected before any lookup.
                if (QacoverageUtils.isNullOrEmpty(fieldValueData.getFieldId())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));
                // A field that exists but is not on the chosen screen is rejected just like an
                // unknown id.
                if (topicField == null || !QacoverageUtils.checkScreenContainsField(usedScreen.getTopicTypeScreen().getTopicScreen(), topicField)) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                // Sending a required field's id is not enough: its values must also be non-null
                // and non-empty.
                if (topicField.isRequired()
                        && (fieldValueData.getFieldValues() == null || fieldValueData.getFieldValues().isEmpty())) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.MISSING_REQUIRED_FIELDS.name()), HttpStatus.BAD_REQUEST);
                }
                if (!checkTopicFieldUsed(topicField, usedScreen, topic.getProject(), fieldValueData)) {
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_FIELDS_DATA.name()), HttpStatus.BAD_REQUEST);
                }
            }
            System.out.println("start saving ");
            Topic newSubTopic = saveNewSubTopic(connectedUser, topic, topicType, topicPostData.getTopicFields());
            newSubTopic.setCreatedAt(new Timestamp(new Date().getTime()));
            // The field list for the response comes from the first project menu screen whose type
            // equals the parent topic's type, not the sub-topic's type.
            TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema()
                    .getProjectMenuTopicCategoryScreens().stream()
                    .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                    .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst()
                    .orElse(null);
            List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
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
            Topic subTopic = topicService.get(UUID.fromString(id));
            if (subTopic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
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
            // The target topic is authorized separately from the moved one, so the caller needs
            // MANAGE_ for the category in both projects.
            ResponseEntity targetAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, targetTopic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(targetTopic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

            if (targetAccountValidity != null) {
                return targetAccountValidity;
            }
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase()
                    : LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // The target must have the same topic category as the current parent. The sub-topic's
            // category name must equal categoryName exactly; unlike the add endpoint, case is not
            // ignored here.
            if (!targetTopic.getTopicCategory().isEqualTo(subTopic.getParentTopic().getTopicCategory())
                    || !categoryName.equals(subTopic.getTopicCategory().getName())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
            // Update subTopic order
            reorderSubTopicsAfterDelete(subTopic);
            subTopic.setParentTopic(targetTopic);
            // The moved sub-topic goes to the end of the target's children: if the last order
            // there is 4, it gets 5.
            subTopic.setOrder(topicService.getLastTopicOrderByParentTopic(targetTopic) + 1);
            topicService.save(subTopic);
            // A successful move answers 201, not 200.
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.SUB_TOPIC_MOVED.name()), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "Increment topic version")
    @PostMapping(value = {"/increment/{id}/{topicCategory}"})
    public ResponseEntity incrementTopicVersion(@PathVariable String id, @PathVariable String topicCategory) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Validate topic category
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // The topic is declared outside the try block because the increment steps after it need
        // it.
        Topic topic;
        try {
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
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
        // The current last version is unflagged and saved before the new version is created, so
        // the increment happens only after the old version loses the last-version flag.
        Topic lastTopic = topicService.getlastVersionIncremented(topic);
        lastTopic.setLastVersion(false);
        topicService.save(lastTopic);
        topic = topicService.incrementVersion(topic);
        HashMap<String, Integer> returnedData = new HashMap<>();
        // Only the new version number is returned, as {"version": n}.
        returnedData.put("version", topic.getVersion());
        return new ResponseEntity(returnedData, HttpStatus.CREATED);
    }
}
