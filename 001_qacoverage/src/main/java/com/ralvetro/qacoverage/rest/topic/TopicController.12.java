package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.enums.SprintTopicHistorizationActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopicHistorization;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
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
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic")
@CrossOrigin("*")
@Api(value="/topic")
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

    private void patchTopicValues(Topic topic, TopicItemFieldValueData fieldValueData, User user){
        TopicFieldStatusListValue status=null;
        List<TopicFieldValue> values=new ArrayList<>();
        List<TopicFieldUser> users=new ArrayList<>();
        List<TopicFieldPrivateUser> privateUsers=new ArrayList<>();
        Sprint sprint=null;
        List<SprintTopic> topicSelectedSprints=new ArrayList<>();
        TopicField topicField=topicFieldService.get(UUID.fromString(fieldValueData.getFieldId()));

        // isApplicationDatasource is tested before isList, so a type that is both goes through the
        // name checks. An application-datasource type that matches none of the names changes
        // nothing here but still reaches the assignments below.
        if (topicField.getFieldType().isApplicationDatasource()){
            if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())
             || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())){
                List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();
                // Each old user id is read before its selection is deleted, so the history keeps
                // the previous choice.
                topicService.getFieldUsers(topic.getId(), topicField.getId()).forEach(item->{
                    topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getSelectedUser().getId()));
                    topicService.deleteTopicSelectedUser(item);
                });
                // Null entries are skipped. A malformed id throws IllegalArgumentException here,
                // and checkTopicFieldUsed reports such input as false.
                for (String topicFieldValue : fieldValueData.getFieldValues()) {
                    if (topicFieldValue!=null) {
                        users.add(new TopicFieldUser(topicField, userService.get(UUID.fromString(topicFieldValue)), topic));
                        topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(UUID.fromString(topicFieldValue)));
                        // Each chosen user is recorded as a recent selection of the editing user
                        // in this project.
                        projectService.saveRecentSelectedProjectUser(topic.getProject(), user, userService.get(UUID.fromString(topicFieldValue)));
                    }
                }

                // History is written only when the counts differ or some new id is missing from
                // the old ids. The same ids in another order log nothing: old [A,B] and new [B,A]
                // give no entry, while old [A,B] and new [A,C] do. Duplicates can hide a change:
                // old [A,B] and new [A,A] have equal sizes and A is among the old ids, so nothing
                // is logged.
                if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                        containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                     topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
            }
            else{
                if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())){

                    topicService.getTopicFieldPrivateUsers( topic,topicField).forEach(item->{
                        topicService.deleteTopicPrivateUser(item);
                    });

                    // The editing user always keeps access to a private topic
                    if (!fieldValueData.getFieldValues().isEmpty() && !fieldValueData.getFieldValues().contains(user.getId().toString()))
                        privateUsers.add(new TopicFieldPrivateUser(topicField, user, topic));

                    // The editor was added above only for a non-empty selection that lacks them.
                    // An empty list therefore leaves the topic with no private users.
                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue!=null)
                            privateUsers.add(new TopicFieldPrivateUser(topicField, userService.get(UUID.fromString(topicFieldValue)), topic));
                    }
                }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())){
                    List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                    List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

                    topicService.getFieldValues(topic.getId(), topicField.getId()).forEach(item->{
                        // Old and new history ids are the status ids behind the list values, not
                        // the list-value ids the request sends. The comparison below therefore
                        // works on statuses.
                        topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getTopicFieldStatusListValue().getTopicFieldStatus().getId()));
                        topicService.deleteTopicFieldValue(item);
                    });

                    for (String topicFieldValue : fieldValueData.getFieldValues()) {
                        if (topicFieldValue!=null) {
                            status = topicFieldService.getStatusValueById(UUID.fromString(topicFieldValue));
                            values.add(new TopicFieldValue(topicField, null, status, topic, ""));
                            topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(status.getTopicFieldStatus().getId()));
                        }
                    }

                    if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                            containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                        topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
                }
                else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())){

                    TopicFieldHistoryUpdateTextValue topicFieldHistoryUpdateTextValue=new TopicFieldHistoryUpdateTextValue();

                    TopicFieldScript topicScript = topicService.getTopicFieldScript(topic, topicField);

                    // A field without a script gets a new one, and its old history text is "".
                    if (topicScript == null) {
                        topicScript = new TopicFieldScript();
                        topicScript.setTopic(topic);
                        topicScript.setTopicField(topicField);

                        topicFieldHistoryUpdateTextValue.setOldTextValue("");
                    }
                    else{
                        topicFieldHistoryUpdateTextValue.setOldTextValue(topicScript.getScript());
                    }

                    // Without script data the stored script stays as it was and is not saved.
                    if (fieldValueData.getTopicFieldScriptData()!=null){
                        fieldValueData.getTopicFieldScriptData().getHeight();

                        topicScript.setScript(fieldValueData.getTopicFieldScriptData().getScript());
                        topicScript.setScriptLanguage(fieldValueData.getTopicFieldScriptData().getScriptLanguage());
                        topicScript.setHeight(fieldValueData.getTopicFieldScriptData().getHeight());

                        topicFieldHistoryUpdateTextValue.setNewTextValue(fieldValueData.getTopicFieldScriptData().getScript());

                        topicScript = topicService.saveTopicScript(topicScript);
                    }

                    // The comparison ignores case, so a script that differs only in letter case is
                    // not logged. A change to only the language or height is not logged either.
                    if (!topicFieldHistoryUpdateTextValue.getOldTextValue().equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue()))
                         topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, List.of(topicFieldHistoryUpdateTextValue)));

                }else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())){
                    List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
                    List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

                    // Old sprint ids come from the topic's current selected sprints, read before
                    // any link below is removed.
                    topic.getTopicSelectedSprints().forEach(item->{
                        topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(item.getSprint().getId()));
                    });
                    if (!fieldValueData.getFieldValues().isEmpty()) {
                        for (String topicFieldValue : fieldValueData.getFieldValues()) {
                            if (topicFieldValue!=null) {

                                sprint = sprintService.get(UUID.fromString(topicFieldValue));
                                topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(sprint.getId()));

                                // Every version of the topic leaves the sprints other than the selected one
                                for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                                    SprintTopic existingSprintTopic = sprintService.getTopicSprintByTopicAndNotSprint(topicVersion, sprint);

                                    if (existingSprintTopic!=null)
                                        deleteSprintTopic(existingSprintTopic, topicVersion, user);
                                }

                                // All versions are linked only when this topic is not yet in the
                                // sprint. Each new link goes after the sprint's current last
                                // order, so a last order of 4 gives 5. The links are only
                                // collected here and reach the topic at the end of the method.
                                if (sprintService.getTopicSprintBySprintAndTopic(sprint, topic)==null) {

                                    for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                                        topicSelectedSprints.add(new SprintTopic(sprintService.getLastTopicOrderBySprint(sprint) + 1, topicVersion, sprint));
                                        addSprintTopic(topicVersion, sprint, user);
                                    }
                                }
                            }
                        }
                    }else {
                        // An empty selection unlinks every version from its sprint, each with a
                        // removal record and a reorder of the sprint.
                        for (Topic topicVersion : topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName())) {
                            SprintTopic sprintTopic = sprintService.getTopicSprintByTopic(topicVersion);

                            if (sprintTopic != null) {
                                    topic.removeTopicFieldSprint(sprintTopic);
                                    deleteSprintTopic(sprintTopic, topicVersion, user);
                            }
                        }
                    }

                    if (topicHistoryUpdateOldIdValues.size()!=topicHistoryUpdateNewIdValues.size() || !topicHistoryUpdateOldIdValues.stream().map(TopicFieldHistoryUpdateOldIdValue::getOldIdValue).collect(Collectors.toList()).
                            containsAll(topicHistoryUpdateNewIdValues.stream().map(TopicFieldHistoryUpdateNewIdValue::getNewIdValue).collect(Collectors.toList())))
                        topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));

                }
            }

        }else if (topicField.getFieldType().isList()){
            List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues=new ArrayList<>();
            List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues=new ArrayList<>();

            // Old and new history ids are both list-value ids, so the comparison below matches
            // like with like.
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

            // A missing stored value counts as old text "". The new text stays "" unless entries
            // are given.
            TopicFieldValue oldValue=topicService.getFieldValueStr(topic.getId(), topicField.getId());
            topicFieldHistoryUpdateTextValue.setOldTextValue(oldValue!=null?oldValue.getValue():"");
            topicFieldHistoryUpdateTextValue.setNewTextValue("");

            if (fieldValueData.getFieldValues()!=null){
                topicService.deleteTopicFieldValue(oldValue);

                // Only the last entry sets the new history text, and a null entry sets it to ""
                // without storing a value. For example, ["a", "b"] stores two values and logs "b".
                for (String topicFieldValue : fieldValueData.getFieldValues()){
                    if (topicFieldValue!=null)
                        values.add(new TopicFieldValue(topicField,null,null,topic, topicFieldValue));
                    topicFieldHistoryUpdateTextValue.setNewTextValue(topicFieldValue!=null?topicFieldValue:"");
                }
            }

            System.out.println(topicFieldHistoryUpdateTextValue.getOldTextValue());
            System.out.println(topicFieldHistoryUpdateTextValue.getNewTextValue());

            // The comparison ignores case, so a change only in letter case leaves no history
            // entry.
            if (!topicFieldHistoryUpdateTextValue.getOldTextValue().equalsIgnoreCase(topicFieldHistoryUpdateTextValue.getNewTextValue()))
            topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EDITION.name(), topicField, List.of(topicFieldHistoryUpdateTextValue)));
        }

        // Every call replaces all four collections. The ones the taken branch did not fill become
        // empty lists, so patching one field type also clears the collections the other types
        // would have filled.
        topic.setTopicValues(values);
        topic.setTopicSelectedUsers(users);
        topic.setTopicSelectedSprints(topicSelectedSprints);
        topic.setTopicPrivateUsers(privateUsers);

        topicService.save(topic);
        // The extra saves run after the main save, so the topic is stored with its new values
        // first.
        forceUpdatedAtTopicValue(topic);
    }

    // Saves the topic twice with a temporarily changed creator so that it is written as modified
    public void forceUpdatedAtTopicValue(Topic topic){
        User creator=topic.getUser();
        topic.setUser(null);
        topicService.save(topic);

        // The creator is restored before the second save, so the stored topic keeps its original
        // creator.
        topic.setUser(creator);
        topicService.save(topic);
    }

    private void addSprintTopic(Topic topic,Sprint sprint,User user){
        // The record carries the topic's status at the moment it joins the sprint.
        sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprint, SprintTopicHistorizationActions.ADDED_TO_SPRINT.name(), user, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus()));
    }

    private void deleteSprintTopic(SprintTopic sprintTopic,Topic topic,User connectedUser){
        // The topics after the removed one move up by one before the link is deleted. Orders
        // 1,2,3,4 with 2 removed leave 3 and 4 as 2 and 3.
        reorderTopicsAfterDelete(sprintTopic);

        // The record carries the topic's status at the moment it leaves the sprint.
        sprintService.saveSprintTopicHistorization(new SprintTopicHistorization(topic, sprintTopic.getSprint(), SprintTopicHistorizationActions.REMOVED_FROM_SPRINT.name(), connectedUser, topicService.getTopicFieldStatusValue(topic).getTopicFieldStatus()));

        sprintService.deleteSprintTopic(sprintTopic);
    }

    private void reorderTopicsAfterDelete(SprintTopic sprintTopic){

        List<SprintTopic> nextTopics = sprintService.getTopicsAfterSelected(sprintTopic);

        for (SprintTopic sprintTp : nextTopics){
            int oldOrder=sprintTp.getOrder();
            sprintTp.setOrder(oldOrder-1);

            sprintService.saveSprintTopic(sprintTp);
        }
    }

    /**
     * Returns false for a malformed UUID, because the IllegalArgumentException from
     * UUID.fromString is caught. Both user-list types and private topics use the project user
     * check. Types matched by none of the branches always pass.
     */
    private boolean checkTopicFieldUsed(TopicField topicField, ProjectMenuTopicCategoryScreen topicTypeScreenUsed, Project project,TopicItemFieldValueData fieldValueData){
        try{
            if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()) || topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())){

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
                // Null entries are skipped, and an empty list passes.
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

    private TopicData setLinkedTopicsIfExist(Topic topic, TopicData returnedData, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        UserProjectRole projectRole = null;
        // Super administrators skip the role lookup and get all three linked kinds.
        if (!connectedUser.isSuperAdministrator())
            projectRole = projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()).getUserProjectRole();

        // Each linked kind needs either the manage or the view permission for that area.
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

    private boolean checkProjectUsersListField(TopicItemFieldValueData fieldValueData, Project project){
        for (String value : fieldValueData.getFieldValues()){
            if (value!=null){
                User selectedUser=userService.get(UUID.fromString(value));
                // A chosen user must exist and be enabled, and must be a super administrator or
                // belong to the project. The negated noneMatch means at least one project matches.
                if (!(selectedUser!=null && selectedUser.isEnabled() && (selectedUser.isSuperAdministrator() ||
                        !selectedUser.getProjects().stream().noneMatch(proj->proj.getId().equals(project.getId())))))
                    return false;
            }
        }

        return true;
    }

    private boolean checkStatusListField(TopicItemFieldValueData fieldValueData){
        for (String value : fieldValueData.getFieldValues()){
            // Unlike the other checks, a null entry fails the status list check. An empty list
            // passes.
            if (value==null || topicFieldService.getStatusValueById(UUID.fromString(value))==null)
                return false;
        }

        return true;
    }

    private boolean checkScriptField(TopicItemFieldValueData fieldValueData){
        // Script data is optional. When it is present, the script and language are required, while
        // the height is not checked.
        if (fieldValueData.getTopicFieldScriptData()!=null){
            if (fieldValueData.getTopicFieldScriptData().getScript()==null || fieldValueData.getTopicFieldScriptData().getScriptLanguage()==null)
                return false;
        }

        return true;
    }
}
