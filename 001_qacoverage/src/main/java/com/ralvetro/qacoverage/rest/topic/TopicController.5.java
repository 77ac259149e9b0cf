package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicIdsData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchMediaData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicStatusPatchData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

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
    private ProjectService projectService;
    @Autowired
    private TopicFieldStatusService topicFieldStatusService;
    @Autowired
    private TestRunTestCaseService testRunTestCaseService;
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

	@ApiOperation(value = "check topic types for given topics ")
	@PostMapping("/{topicCategory}/project/{projectId}/folder/{folderId}/check-topic-screen")
	public ResponseEntity checkTopicScreenForTopics(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId,
                                                    @RequestBody TopicIdsData idsList) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
	    User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
            	LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        if (idsList.getTopicIds() == null || idsList.getTopicIds().isEmpty()) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            List<String> ids = idsList.getTopicIds();
            System.out.println(ids);
            List<Topic> topics = new ArrayList<>();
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

            if(!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            if(topics.stream().map(Topic::getProject).map(AbstractEntity::getId).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.DIFFERENT_TOPIC_PROJECT_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            Project project = topics.get(0).getProject();

            System.out.println("size "+topics.size());
            if(topics.stream().map(item -> getProjectMenuScreen(project,categoryName, item).getTopicTypeScreen().getTopicScreen().getId()).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.DIFFERENT_TOPIC_SCREEN_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            return new ResponseEntity<>(TopicTypeControllerResponseMessages.SAME_TOPIC_SCREEN_GIVEN.name(), HttpStatus.OK);


        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "check topic types for given topics ")
    @PostMapping("/{topicCategory}/project/{projectId}/folder/{folderId}/check")
    public ResponseEntity checkTopicTypeScreenForTopics(@PathVariable String topicCategory, @PathVariable String folderId, @PathVariable String projectId,
                                                    @RequestBody TopicIdsData idsList) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
        if (idsList.getTopicIds() == null || idsList.getTopicIds().isEmpty()) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        try {
            List<String> ids = idsList.getTopicIds();
            List<Topic> topics = new ArrayList<>();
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

            if(topics.stream().map(item -> getProjectMenuScreen(project,categoryName, item).getTopicTypeScreen().getId()).distinct().count() > 1) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.DIFFERENT_TOPIC_SCREEN_GIVEN.name()), HttpStatus.UNAUTHORIZED);
            }

            if(topics.stream().anyMatch(item -> !item.getAzureLinks().isEmpty() || !item.getJiraLinks().isEmpty() || !item.getTopicTopicLinksForLinked().isEmpty() || !item.getTopicTopicLinksForLinker().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPICS_LINKED.name()), HttpStatus.UNAUTHORIZED);
            }

            if(topics.stream().anyMatch(item -> !item.getTopicSelectedSprints().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPICS_ADDED_TO_SPRINT.name()), HttpStatus.UNAUTHORIZED);
            }

            if(topicCategory.toUpperCase().equals("TEST_RUN") && topics.stream().anyMatch(item -> !item.getTestRunTestCases().isEmpty())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TEST_RUN_CONTAINS_TEST_CASES.name()), HttpStatus.UNAUTHORIZED);
            }

            if(topicCategory.toUpperCase().equals("TEST_CASE") && topics.stream().anyMatch(item -> testRunTestCaseService.countAllByTestCase(item) > 0) ) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TEST_CASE_ADDED_TO_TEST_RUN.name()), HttpStatus.UNAUTHORIZED);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
            returnedData.put("topicTypeScreenId", getProjectMenuScreen(project,categoryName, topics.get(0)).getTopicTypeScreen().getId().toString());
            returnedData.put("message", TopicTypeControllerResponseMessages.SAME_TOPIC_SCREEN_GIVEN.name());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);


        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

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

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, topic.getProject().getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            newValue = patchTopicMedia(topic, topicPatchMediaData, connectedUser);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        Map<String, String> newRichTextFieldContent = new HashMap<>() ;
        newRichTextFieldContent.put("newValue", newValue);

        return new ResponseEntity<>(newRichTextFieldContent, HttpStatus.OK);
	}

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

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
            		LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            if(!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName)) {

                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            }

            if (topicStatusPatchData.getTopicStatusId() == null || topicFieldStatusService.get(UUID.fromString(topicStatusPatchData.getTopicStatusId())) == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // patch topic status
        TopicFieldStatusListValue topicFieldStatusValue = patchTopicStatus(topic, topicStatusPatchData);

        TopicFieldStatusValueData returnedData = new
        		TopicFieldStatusValueData(topicFieldStatusValue.getId().toString(),buildTopicFieldStatusData(topicFieldStatusValue.getTopicFieldStatus(), connectedUser), topicFieldStatusValue.getOrder());

        return new ResponseEntity(returnedData, HttpStatus.OK);
    }


}
