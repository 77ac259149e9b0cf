package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicEditStatusData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /topic. Topic and sub-topic building turns request field values into entity
 * collections according to each field's type.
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
    private TopicFieldService topicFieldService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SprintService sprintService;

    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Sorts each submitted field value into the matching collection on newTopic, based on the
     * field's type. Field ids and value ids must be UUID strings, because UUID.fromString throws
     * IllegalArgumentException otherwise. Type names are matched against the enum names ignoring
     * case.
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
            if (topicField.getFieldType().isApplicationDatasource()) {
                // Single- and multiple-choice user fields are handled the same way: every non-null
                // id becomes a TopicFieldUser, and nothing here limits a single-choice field to
                // one user.
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name()) || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            selectedUser = userService.get(UUID.fromString(topicFieldValue));
                            users.add(new TopicFieldUser(topicField, selectedUser, newTopic));
                            // Each selected user is recorded as recently selected for the project,
                            // once per value, before the topic itself is persisted.
                            projectService.saveRecentSelectedProjectUser(newTopic.getProject(), connectedUser, selectedUser);
                        }
                    }
                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
                    // The creator is added whenever at least one private user is chosen and the
                    // creator is not already in the list, so a private topic always includes its
                    // creator. An empty list adds no private users at all. Unlike the plain-value
                    // branch, this branch expects getFieldValues() to be non-null.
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
                            // Each non-null id adds its own TopicFieldValue, so several status ids
                            // give several status values for the same field.
                            status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                            values.add(new TopicFieldValue(topicField, null, status, newTopic, ""));
                        }
                    }

                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            sprint = sprintService.get(UUID.fromString(topicFieldValue));
                            // The topic goes to the end of the sprint, one past the sprint's
                            // current last order. For example, a last order of 4 gives 5. The
                            // order is read when the topic is built, not when it is saved.
                            topicSelectedSprints.add(new SprintTopic(sprintService.getLastTopicOrderBySprint(sprint) + 1, newTopic, sprint));
                        }
                    }

                } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
                    // The script field is skipped when no script data is sent. A script is added
                    // straight onto the topic rather than into a list that is swapped in later.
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
                String value = fieldValueData.getFieldValues().get(0);
                values.add(new TopicFieldValue(topicField, null, null, newTopic, value));
            }
        }
        // These setters replace whatever collections the topic already had with the ones built
        // above.
        newTopic.setTopicValues(values);
        newTopic.setTopicSelectedUsers(users);
        newTopic.setTopicSelectedSprints(topicSelectedSprints);
        newTopic.setTopicPrivateUsers(privateUsers);

        return newTopic;
    }

    /**
     * Builds a child of topic with the parent's project, folder and category, saves it, and logs
     * the addition in the parent's history. Unlike prepareNewTopicValues, it handles no sprint
     * fields.
     */
    private Topic saveNewSubTopic(User connectedUser, Topic topic, TopicType topicType, List<TopicItemFieldValueData> topicFields) {

        TopicFieldListValue topicFieldListValue;
        List<TopicFieldValue> values = new ArrayList<>();
        TopicField topicField;
        User selectedUser;
        List<TopicFieldUser> users = new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers = new ArrayList<>();
        TopicFieldStatusListValue status = null;
        // The sub-topic is placed after the parent's existing sub-topics. If the last order under
        // the parent is 3, the new one gets 4. Its key comes from the parent's project and
        // category.
        Topic newTopic = new Topic(topicService.generateSubTopicKey(topic.getProject(), topic.getTopicCategory()), 1, topicService.getLastTopicOrderByParentTopic(topic) + 1, connectedUser, topic.getProject(), topic.getFolder(), topic.getTopicCategory(), topicType, true);
        // The parent is linked before the field loop, so every value entity built below already
        // points at a topic with its parent set.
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
                String value = fieldValueData.getFieldValues().get(0);
                values.add(new TopicFieldValue(topicField, null, null, newTopic, value));
            }
        }
        newTopic.setTopicValues(values);
        newTopic.setTopicSelectedUsers(users);
        newTopic.setTopicPrivateUsers(privateUsers);
        // The topic is saved before the history entry, so the key written to the history is the
        // one the stored topic has.
        newTopic = topicService.save(newTopic);
        //add new sub topic history
        topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic, TopicFieldHistoryActions.SUB_TOPIC_ADD.name(), newTopic.getKey()));
        return newTopic;
    }


    /**
     * Reports the progress of a bulk edit. A malformed id returns 400 with INVALID_DATA, and an
     * unknown id returns 404 with STATUS_NOT_FOUND.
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

            // Returns the status id, the status name and how many topics have been edited so far.
            TopicEditStatusData returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());
            return new ResponseEntity<>(returnedData, HttpStatus.OK);
        } catch (
                IllegalArgumentException exception) {
            // Only IllegalArgumentException is mapped to 400, which covers a malformed UUID in the
            // path. Other exceptions are not caught here.
            return new ResponseEntity<MessageResponseData>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }



}
