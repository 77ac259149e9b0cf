/*
 * Declares gadget storage, deletion and lookups scoped by dashboard and account name, project or
 * topic field, plus default field lookups by name and two operations that count topics within a
 * sprint or a time window.
 */
package com.ralvetro.qacoverage.service.gadget;

import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

public interface GadgetService {
    List<Gadget> getGadgetsByAccountNameAndDashboardId(String name, UUID dashboardId);

    Gadget save(Gadget gadget);

    /**
     * reference chooses between a sprint filter and a date window, and currentReferenceType picks
     * which date field the window applies to.
     */
    int getCount(List<TopicType> topicTypes, UUID topicCategoryId, UUID projectId, String currentReferenceType,
                 Timestamp startDate, Timestamp endDate, Sprint sprint, String reference);

    /**
     * Parameter order is id, dashboard id, then account name, not the order the method name
     * suggests.
     */
    Gadget getGadgetByIdAndAccountNameAndDashboard(UUID id, UUID dashboardId, String name);

    Gadget get(UUID gadgetId);

    void deleteGadget(Gadget gadget);

    List<Gadget> getByTopicFieldAndTopicTypeIn(TopicField topicField, List<TopicType> topicTypes);

    GadgetDefaultField getGadgetDefaultFieldByName(String name);

    void addGadgetDefaultFieldByName(GadgetDefaultField entityField);

    int countTopicsUsers(User user, Gadget addedUserGadget, Timestamp startDate, Timestamp endDate);
    List<Gadget> getByProjectId(UUID projectId);
}
