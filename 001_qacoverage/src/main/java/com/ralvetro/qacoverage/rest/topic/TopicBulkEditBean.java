/*
 * Applies one patch request to many topics in a background job and records progress in a shared
 * status record. For each topic, patchMultipleTopics may change its type, then runs each field
 * patch through patchTopicValues and saves the topic again with forceUpdatedAtTopicValue.
 * patchTopicValues picks a branch from the field type: user lists, private users, status lists,
 * scripts, sprints, plain lists or text. Each branch replaces the stored values and writes a field
 * history entry when the values differ. Sprint changes also move the topic's versions between
 * sprints, keep sprint ordering without gaps, and log each add and remove.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateNewIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateOldIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateTextValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchData;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * The job runs through the Spring bean and shares no per-request state. Every call gets its
 * topics, patch data, user and status record as arguments.
 */
@Component
public class TopicBulkEditBean {

    /**
     * Topic persistence and lookups: reloading topics, field values, selected users, private
     * users, scripts and the bulk edit status record.
     */
    @Autowired
    private TopicService topicService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private UserService userService;

    @Autowired
    private SprintService sprintService;

    /**
     * Writes the TopicFieldHistory rows. Every patch branch uses it to record old and new values
     * for the acting user.
     */
    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;


    /**
     * Records the type change as a history entry with no field. The old type id is captured before
     * setTopicType overwrites it, so capturing it afterwards would log the new id twice. The topic
     * key is left alone, and no check on the new type is made here.
     */
    private void patchTopicTypeIfValid(TopicType topicTypeToPatch, Topic topic, User connectedUser) {
        List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
        List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

        topicHistoryUpdateOldIdValues
                .add(new TopicFieldHistoryUpdateOldIdValue(topic.getTopicType().getId()));

        topic.setTopicType(topicTypeToPatch);
        topicService.save(topic);

        topicHistoryUpdateNewIdValues
                .add(new TopicFieldHistoryUpdateNewIdValue(topicTypeToPatch.getId()));
        topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic, TopicFieldHistoryActions.TOPIC_TYPE_EDITION.name(),
                null, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
    }


    /**
     * Runs asynchronously when called through the Spring proxy, so the caller returns at once and
     * follows progress through topicBulkEditStatus. The counter is saved after each topic, so the
     * stored count always equals the topics fully patched. Any exception stops the loop and marks
     * the status FAILED. Topics handled before the failure keep their changes. For example, if the
     * third of five topics throws, the status ends FAILED with 2 edited.
     */
    @Async
    public void patchMultipleTopics(List<Topic> topics, TopicPatchData topicPatchData, User connectedUser,
                                    TopicBulkEditStatus topicBulkEditStatus) {
        int editedTopicsNumber = 0;
        try {
            for (Topic topic : topics) {
                // Read again by id: the passed topics belong to the request's session, which the
                // request closes while this job runs.
                topic = topicService.get(topic.getId());
                System.out.println(topic.getKey());
                // A null or empty type id leaves the type unchanged. A string that is not a UUID
                // makes UUID.fromString throw, and the whole job ends FAILED.
                if (topicPatchData.getTopicTypeId() != null && !topicPatchData.getTopicTypeId().isEmpty()) {
                    TopicType topicTypeToPatch = topicTypeService
                            .get(UUID.fromString(topicPatchData.getTopicTypeId()));
                    // Change TopicType (without changing topic key)
                    patchTopicTypeIfValid(topicTypeToPatch, topic, connectedUser);
                }

                // Field patches are applied in request order. Each step returns a freshly saved
                // topic, and the next step works on that, not on the stale reference.
                for (TopicItemFieldValueData topicItemFieldValueData : topicPatchData.getTopicFields()) {
                    topic = patchTopicValues(topic, topicItemFieldValueData, connectedUser);
                    topic = forceUpdatedAtTopicValue(topic);
                }

                // The counter is saved on the same status entity each time, so readers polling the
                // status see steady progress rather than only the final result.
                editedTopicsNumber++;
                topicBulkEditStatus.setEditedTopicsNumber(editedTopicsNumber);
                topicService.saveTopicEditStatus(topicBulkEditStatus);
            }
            // TERMINATED is set only after every topic has gone through without an exception.
            topicBulkEditStatus.setStatus(TopicEditStatuses.TERMINATED);
            topicService.saveTopicEditStatus(topicBulkEditStatus);
        } catch (Exception e) {
            e.printStackTrace();
            topicBulkEditStatus.setStatus(TopicEditStatuses.FAILED);
            topicService.saveTopicEditStatus(topicBulkEditStatus);
        }
    }

    /**
     * Rebuilds one field's values on the topic. Every branch first removes the existing rows or
     * links for that field, then collects the new ones. Old ids are gathered while the rows are
     * deleted so they can be logged. All four collections are assigned to the topic at the end, so
     * any the chosen branch did not fill are set to empty lists before the save.
     */
    private Topic patchTopicValues(Topic topic, TopicItemFieldValueData fieldValueData, User user) {
        TopicFieldStatusListValue status = null;
        List<TopicFieldValue> values = new ArrayList<>();
        List<TopicFieldUser> users = new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers = new ArrayList<>();
        Sprint sprint = null;
        List<SprintTopic> topicSelectedSprints = new ArrayList<>();
        // A fieldId that is not a UUID throws here. The bulk job catches this and marks the status
        // FAILED.
        TopicField topicField = topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));

        // Application datasource fields are told apart by their type name, compared without regard
        // to case. An application datasource field whose name matches none of these branches
        // changes no values here.
        if (topicField.getFieldType().isApplicationDatasource()) {
            if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())
                    || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {

                List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
                List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

                // Deletes every user currently selected for this field and records each one's id
                // as an old history value.
                topicService.getFieldUsers(topic.getId(), topicField.getId()).forEach(item -> {
                    topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getSelectedUser().getId()));
                    topicService.deleteTopicSelectedUser(item);

                });

                // Null entries are skipped. Each remaining id is looked up as a user, added to the
                // selection, logged as a new value, and stored as a recent project user choice of
                // the acting user.
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        users.add(new TopicFieldUser(topicField, userService.get(UUID.fromString(topicFieldValue)), topic));
                        topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(UUID.fromString(topicFieldValue)));

                        projectService.saveRecentSelectedProjectUser(topic.getProject(), user,
                                userService.get(UUID.fromString(topicFieldValue)));
                    }
                }

                // History is written only when the counts differ or some new id is missing from
                // the old ids. Old [A,B] with new [B,A] writes nothing, since only the order
                // changed. Old [A] with new [A,B] writes an entry.
                if (topicHistoryUpdateOldIdValues.size() != topicHistoryUpdateNewIdValues.size()
                        || !topicHistoryUpdateOldIdValues.stream().map(item -> item.getOldIdValue()).collect(Collectors.toList())
                        .containsAll(topicHistoryUpdateNewIdValues.stream().map(item -> item.getNewIdValue()).collect(Collectors.toList()))) {
                    topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                            topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
                }
            } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
                // Removes all existing private users for this field before the new list is built.
                // No history entry is written for this field type.
                topicService.getTopicFieldPrivateUsers(topic, topicField)
                        .forEach(item -> {
                            topicService.deleteTopicPrivateUser(item);
                        });
                // When the request names any private users but not the editor, the editor is added
                // first. For example, editor u1 sending [u2] gives [u1,u2]. An empty list adds
                // nobody.
                if (!fieldValueData.getFieldValues().isEmpty()
                        && !fieldValueData.getFieldValues().contains(user.getId().toString())) {
                    // Keep the editing user among the private users
                    privateUsers.add(new TopicFieldPrivateUser(topicField, user, topic));
                }

                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        privateUsers.add(new TopicFieldPrivateUser(topicField,
                                userService.get(UUID.fromString(topicFieldValue)), topic));
                    }
                }
            } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
                List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
                List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

                // Old history ids come from the status behind each stored status list value, not
                // from the value row itself. This lets the comparison below work on status ids on
                // both sides.
                topicService.getFieldValues(topic.getId(), topicField.getId()).forEach(item -> {
                    topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getTopicFieldStatusListValue().getTopicFieldStatus().getId()));
                    topicService.deleteTopicFieldValue(item);
                });

                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        // Each incoming id is a status list value id. It is logged by the id of
                        // its underlying status so it matches the old ids gathered above.
                        status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                        values.add(new TopicFieldValue(topicField, null, status, topic, ""));
                        topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(status.getTopicFieldStatus().getId()));
                    }
                }

                // Uses the same count-and-containment test as the user list branch, applied to
                // status ids.
                if (topicHistoryUpdateOldIdValues.size() != topicHistoryUpdateNewIdValues.size()
                        || !topicHistoryUpdateOldIdValues.stream().map(item -> item.getOldIdValue()).collect(Collectors.toList())
                        .containsAll(topicHistoryUpdateNewIdValues.stream().map(item -> item.getNewIdValue()).collect(Collectors.toList()))) {
                    topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                            topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
                }
            } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
                TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue = new TopicFieldHistoryUpdateTextValue();

                // With no existing script, a new one is bound to this topic and field, and the old
                // history text is "". Otherwise the current script text is the old value.
                TopicFieldScript topicScript = topicService.getTopicFieldScript(topic, topicField);
                if (topicScript == null) {
                    topicScript = new TopicFieldScript();
                    topicScript.setTopic(topic);
                    topicScript.setTopicField(topicField);
                    topicFieldHistoryUpdateTextValue.setOldTextValue("");
                } else {
                    topicFieldHistoryUpdateTextValue.setOldTextValue(topicScript.getScript());

                }
                // The script, language and height are saved only when script data is sent. Without
                // it the stored script stays as it was.
                if (fieldValueData.getTopicFieldScriptData() != null) {
                    fieldValueData.getTopicFieldScriptData().getHeight();
                    topicScript.setScript(fieldValueData.getTopicFieldScriptData().getScript());
                    topicScript.setScriptLanguage(fieldValueData.getTopicFieldScriptData().getScriptLanguage());
                    topicScript.setHeight(fieldValueData.getTopicFieldScriptData().getHeight());
                    topicFieldHistoryUpdateTextValue.setNewTextValue(fieldValueData.getTopicFieldScriptData().getScript());
                    topicScript = topicService.saveTopicScript(topicScript);
                }

                // The comparison ignores case, so a script that only changes letter case writes no
                // history entry.
                if (!topicFieldHistoryUpdateTextValue.getOldTextValue()
                        .equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue())) {
                    topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                            topicField, List.of(topicFieldHistoryUpdateTextValue)));
                }
            } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
                List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
                List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

                // Record the currently selected sprints as old history values
                topic.getTopicSelectedSprints().forEach(item ->
                        topicHistoryUpdateOldIdValues
                                .add(new TopicFieldHistoryUpdateOldIdValue(item.getSprint().getId())));

                // A non-empty list assigns sprints. An empty list takes the else branch, which
                // removes every version of the topic from its sprint.
                if (!fieldValueData.getFieldValues().isEmpty()) {
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue != null) {
                            sprint = sprintService.get(UUID.fromString(topicFieldValue));
                            topicHistoryUpdateNewIdValues
                                    .add(new TopicFieldHistoryUpdateNewIdValue(sprint.getId()));

                            // Every topic sharing this key and account name counts as a version.
                            // Each version is taken out of any sprint other than the target, which
                            // keeps a topic in only the chosen sprint.
                            for (Topic topicVersion : topicService
                                    .getListByKeyAndAccountName(topic.getKey(),
                                            topic.getAccount().getName())) {
                                SprintTopic existingSprintTopic = sprintService
                                        .getTopicSprintByTopicAndNotSprint(topicVersion, sprint);
                                if (existingSprintTopic != null) {
                                    deleteSprintTopic(existingSprintTopic, topicVersion, user);
                                }
                            }

                            // New links are created only when the topic is not already in the
                            // sprint. Each version goes to the end of the sprint: with a current
                            // last order of 4, the new link gets 5. The addition is logged for
                            // each version.
                            if (sprintService.getTopicSprintBySprintAndTopic(sprint, topic) == null) {
                                for (Topic topicVersion : topicService.getListByKeyAndAccountName(
                                        topic.getKey(), topic.getAccount().getName())) {
                                    topicSelectedSprints.add(
                                            new SprintTopic(
                                                    sprintService.getLastTopicOrderBySprint(sprint) + 1, topicVersion, sprint
                                            )
                                    );
                                    addSprintTopic(topicVersion, sprint, user);
                                }
                            }
                        }
                    }
                } else {
                    // For each version that has a sprint link, the link is dropped from the
                    // in-memory topic, later sprint entries are shifted up, a removal is logged,
                    // and the link is deleted.
                    for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(),
                            topic.getAccount().getName())) {
                        final SprintTopic sprintTopic = sprintService.getTopicSprintByTopic(topicVersion);
                        if (sprintTopic != null) {
                            topic.removeTopicFieldSprint(sprintTopic);
                            deleteSprintTopic(sprintTopic, topicVersion, user);
                        }
                    }
                }

                // Sprint ids use the same count-and-containment test as the other id-based
                // branches.
                if (topicHistoryUpdateOldIdValues.size() != topicHistoryUpdateNewIdValues.size()
                        || !topicHistoryUpdateOldIdValues.stream().map(item -> item.getOldIdValue()).collect(Collectors.toList())
                        .containsAll(topicHistoryUpdateNewIdValues.stream().map(item -> item.getNewIdValue()).collect(Collectors.toList()))) {
                    topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                            topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
                }
            }
        } else if (topicField.getFieldType().isList()) {
            List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
            List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();

            topicService.getFieldValues(topic.getId(), topicField.getId()).forEach(item -> {
                topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getTopicFieldListValue().getId()));
                topicService.deleteTopicFieldValue(item);
            });

            for (String topicFieldValue : fieldValueData.getFieldValues()) {
                if (topicFieldValue != null) {
                    // getValueById resolves the incoming id to a list value. It is stored with no
                    // status and an empty text.
                    values.add(new TopicFieldValue(topicField, topicFieldService.getValueById(UUID.fromString(topicFieldValue)),
                            null, topic, ""));
                    topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(UUID.fromString(topicFieldValue)));
                }
            }

            if (topicHistoryUpdateOldIdValues.size() != topicHistoryUpdateNewIdValues.size()
                    || !topicHistoryUpdateOldIdValues.stream().map(item -> item.getOldIdValue()).collect(Collectors.toList())
                    .containsAll(topicHistoryUpdateNewIdValues.stream().map(item -> item.getNewIdValue()).collect(Collectors.toList()))) {
                topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                        topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
            }
        } else {
            // Text fields: the old text is "" when no value exists. The new text starts as "" so a
            // request with no values compares against an empty string.
            TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue = new TopicFieldHistoryUpdateTextValue();
            TopicFieldValue oldValue = topicService.getFieldValueStr(topic.getId(), topicField.getId());
            topicFieldHistoryUpdateTextValue.setOldTextValue((oldValue != null) ? oldValue.getValue() : "");
            topicFieldHistoryUpdateTextValue.setNewTextValue("");

            // A null value list leaves the stored text alone. A non-null list deletes the current
            // value first, then stores each non-null entry as a separate row.
            if (fieldValueData.getFieldValues() != null) {
                topicService.deleteTopicFieldValue(oldValue);
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue != null) {
                        values.add(new TopicFieldValue(topicField, null, null, topic, topicFieldValue));
                    }
                    // The history keeps only the last entry. For ["a","b"] both rows are stored
                    // and the new text is "b". A trailing null counts as "".
                    topicFieldHistoryUpdateTextValue.setNewTextValue(topicFieldValue != null ? topicFieldValue : "");
                }
            }
            // Case-insensitive: changing "Done" to "done" stores the new value but writes no
            // history entry.
            if (!topicFieldHistoryUpdateTextValue.getOldTextValue()
                    .equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue())) {
                topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(),
                        topicField, List.of(topicFieldHistoryUpdateTextValue)));
            }
        }

        // The four collections are set together so a single save persists the rebuilt values. The
        // saved topic is returned to the caller.
        topic.setTopicValues(values);
        topic.setTopicSelectedUsers(users);
        topic.setTopicSelectedSprints(topicSelectedSprints);
        topic.setTopicPrivateUsers(privateUsers);
        topic = topicService.save(topic);

        return topic;
    }

    /**
     * Reloads the topic by id. It saves it once with its user cleared, then again with the same
     * user restored. The stored user ends unchanged, and the topic is written twice. Callers get
     * the reloaded instance and keep using it.
     */
    public Topic forceUpdatedAtTopicValue(Topic topicToSave) {
        Topic topic = topicService.get(topicToSave.getId());
        User creator = topic.getUser();
        topic.setUser(null);
        topicService.save(topic);
        topic.setUser(creator);
        topicService.save(topic);
        return topic;
    }

    /**
     * The history row stores the topic's current status. topicService.getTopicFieldStatusValue
     * must return a value for this topic, or getTopicFieldStatus cannot be called.
     */
    private void addSprintTopic(Topic topic, Sprint sprint, User user) {
        sprintService.saveSprintTopicHistorization(
                new SprintTopicHistorization(topic, sprint, SprintTopicHistorizationActions.ADDED_TO_SPRINT.name(),
                        user, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus())
        );
    }

    /**
     * Order matters. Later entries are shifted up first, using the link's position while it still
     * exists. The removal is then logged with the sprint and current status, and only after that
     * is the link deleted.
     */
    private void deleteSprintTopic(SprintTopic sprintTopic, Topic topic, User connectedUser) {
        reorderTopicsAfterDelete(sprintTopic);
        sprintService.saveSprintTopicHistorization(
                new SprintTopicHistorization(topic, sprintTopic.getSprint(), SprintTopicHistorizationActions.REMOVED_FROM_SPRINT.name(),
                        connectedUser, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus())
        );
        sprintService.deleteSprintTopic(sprintTopic);
    }

    /**
     * Closes the gap left by a removed entry by moving each later sprint topic up one place. For
     * orders 1,2,3,4 with 2 removed, 3 and 4 become 2 and 3. Each entry is saved on its own.
     */
    private void reorderTopicsAfterDelete(SprintTopic sprintTopic) {
        List<SprintTopic> nextTopics = sprintService.getTopicsAfterSelected(sprintTopic);
        for (SprintTopic sprintTp : nextTopics) {
            final int oldOrder = sprintTp.getOrder();
            sprintTp.setOrder(oldOrder - 1);
            sprintService.saveSprintTopic(sprintTp);
        }
    }
}
