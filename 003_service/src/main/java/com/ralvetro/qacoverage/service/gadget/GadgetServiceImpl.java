/*
 * Spring service that stores and fetches gadgets and gadget default fields, and counts topics for
 * gadgets. Both count methods build GadgetTopicSpecification filters from SearchCriteria and AND
 * them into one TopicRepository count: project and topic types always, then a sprint filter when
 * the interval reference is BY_SPRINT, else a created-at or updated-at window when both bounds are
 * given, else no time filter. getCount takes every filter value as a parameter, while
 * countTopicsUsers reads most of them from the gadget and adds a per-user filter.
 */
package com.ralvetro.qacoverage.service.gadget;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.GadgetDefaultFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.IntervalReferenceType;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.gadget.entity.GadgetDefaultField;
import com.ralvetro.qacoverage.persistence.gadget.repository.GadgetDefaultFieldRepositroy;
import com.ralvetro.qacoverage.persistence.gadget.repository.GadgetRepository;
import com.ralvetro.qacoverage.persistence.gadget.specification.GadgetTopicSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicRepository;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class GadgetServiceImpl implements GadgetService {
    @Autowired
    private GadgetRepository gadgetRepository;

    @Autowired
    private TopicRepository topicRepository;

    @Autowired
    private GadgetDefaultFieldRepositroy gadgetDefaultFieldRepositroy;

    @Override
    public List<Gadget> getGadgetsByAccountNameAndDashboardId(String accountName, UUID dashboardId) {
        return gadgetRepository.findByDashboardAccountNameAndDashboardId(accountName, dashboardId);
    }

    @Override
    public Gadget save(Gadget gadget) {
        return gadgetRepository.save(gadget);
    }

    /**
     * Filters combine with AND, so a topic must match every criterion. Example: reference
     * BY_SPRINT counts topics of the given types, category and project in that sprint, ignoring
     * dates; otherwise, with both dates set and dateReference CREATED_AT, the window applies to
     * createdAt.
     */
    @Override
    public int getCount(List<TopicType> topicTypes, UUID topicCategoryId, UUID projectId, String dateReference, Timestamp startDate, Timestamp endDate, Sprint sprint, String reference) {
        // The criteria take ids rather than entities, so the topic types are reduced to their ids
        // first.
        List<UUID> topicTypeIds = topicTypes.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        // These three filters apply on every path below; only the time filter varies.
        GadgetTopicSpecification specProject = new GadgetTopicSpecification(new SearchCriteria("equalProject", "equalProject", projectId));
        GadgetTopicSpecification specTopicCategory = new GadgetTopicSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", topicCategoryId));
        GadgetTopicSpecification specTopicType = new GadgetTopicSpecification(new SearchCriteria("inTopicTypes", "inTopicTypes", topicTypeIds));
        // reference is compared by enum name and must be non-null; any value other than BY_SPRINT
        // falls through to the date logic.
        if (reference.equals(IntervalReferenceType.BY_SPRINT.name())) {
            // sprint must be non-null on this path since its id is read directly; startDate and
            // endDate are ignored here.
            GadgetTopicSpecification specInSprint = new GadgetTopicSpecification(new SearchCriteria("inSprint", "inSprint", sprint.getId()));
            return topicRepository.count(Specification.where(specTopicType.and(specTopicCategory).and(specProject).and(specInSprint)));
        }
        // The window applies only when both bounds are present; with startDate set and endDate
        // null, for example, the count spans all time.
        if (startDate != null && endDate != null) {
            GadgetTopicSpecification specStartDate;
            GadgetTopicSpecification specEndDate;
            // Only CREATED_AT selects createdAt; every other dateReference value, unknown ones
            // included, filters on updatedAt.
            if (dateReference.equals(ReferenceType.CREATED_AT.name())) {
                // The start bound is passed with the operation string > and the end bound with <.
                specStartDate = new GadgetTopicSpecification(new SearchCriteria("createdAt", ">", startDate));
                specEndDate = new GadgetTopicSpecification(new SearchCriteria("createdAt", "<", endDate));
            } else {
                specStartDate = new GadgetTopicSpecification(new SearchCriteria("updatedAt", ">", startDate));
                specEndDate = new GadgetTopicSpecification(new SearchCriteria("updatedAt", "<", endDate));
            }
            return topicRepository.count(Specification.where(specTopicType.and(specTopicCategory).and(specProject).and(specStartDate).and(specEndDate)));
        } else {
            return topicRepository.count(Specification.where(specTopicType.and(specTopicCategory).and(specProject)));
        }
    }

    @Override
    public Gadget getGadgetByIdAndAccountNameAndDashboard(UUID id, UUID dashboardId, String accountName) {
        return gadgetRepository.findByIdAndDashboardIdAndDashboardAccountName(id, dashboardId, accountName);
    }

    @Override
    public Gadget get(UUID id) {
        // Returns null instead of throwing when no gadget has this id.
        return gadgetRepository.findById(id).orElse(null);
    }

    @Override
    public void deleteGadget(Gadget gadget) {
        gadgetRepository.delete(gadget);
    }

    @Override
    public List<Gadget> getByTopicFieldAndTopicTypeIn(TopicField topicField, List<TopicType> topicTypes) {
        // topicField must be non-null; the topic types are reduced to ids to match the id-based
        // repository lookup.
        return gadgetRepository.findAllByTopicFieldIdAndTopicTypesIdIn(topicField.getId(),
                topicTypes.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
    }

    @Override
    public GadgetDefaultField getGadgetDefaultFieldByName(String name) {
        return gadgetDefaultFieldRepositroy.getByName(name);
    }

    @Override
    public void addGadgetDefaultFieldByName(GadgetDefaultField gadgetDefaultField) {
        gadgetDefaultFieldRepositroy.save(gadgetDefaultField);
    }

    /**
     * Unlike getCount, the sprint, interval reference, date reference, project and topic types all
     * come from the gadget; only the user and the date bounds are arguments.
     */
    @Override
    public int countTopicsUsers(User user, Gadget gadget, Timestamp startDate, Timestamp endDate) {
        GadgetTopicSpecification userSpec = null;
        // Gadgets without a default field value skip to the else branch; a default field named
        // TOPIC_CREATED_BY filters on the user without a topic field.
        if (gadget.getGadgetDefaultFieldValue() != null && (gadget.getGadgetDefaultFieldValue().getName().equals(GadgetDefaultFieldTypes.TOPIC_CREATED_BY.name()))) {
            userSpec = new GadgetTopicSpecification(new SearchCriteria("user", "hasUserNoTopicField", user.getId()));
        } else {
            // Other gadgets filter on the user within the gadget's topic field, so getTopicField()
            // must be non-null here.
            userSpec = new GadgetTopicSpecification(new SearchCriteria("user", "hasUser", user.getId(), true, "key", gadget.getTopicField().getId()));
        }
        GadgetTopicSpecification projectSpec = new GadgetTopicSpecification(new SearchCriteria("equalProject", "equalProject", gadget.getProject().getId()));
        // Unlike getCount, this count has no topic category filter.
        GadgetTopicSpecification topicTypesSpec = new GadgetTopicSpecification(new SearchCriteria("inTopicTypes", "inTopicTypes", gadget.getTopicTypes().stream().map(AbstractEntity::getId).collect(Collectors.toList())));

        // Same time-filter choice as getCount: BY_SPRINT wins over any dates, and
        // getIntervalReference() and, on this path, getSprint() must be non-null.
        if (gadget.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) {
            GadgetTopicSpecification specInSprint = new GadgetTopicSpecification(new SearchCriteria("inSprint", "inSprint", gadget.getSprint().getId()));
            return topicRepository.count(Specification.where(projectSpec).and(userSpec).and(topicTypesSpec).and(specInSprint));
        }
        if (startDate != null && endDate != null) {
            GadgetTopicSpecification specStartDate;
            GadgetTopicSpecification specEndDate;
            if (gadget.getDateReference().equals(ReferenceType.CREATED_AT.name())) {
                specStartDate = new GadgetTopicSpecification(new SearchCriteria("createdAt", ">", startDate));
                specEndDate = new GadgetTopicSpecification(new SearchCriteria("createdAt", "<", endDate));
            } else {
                specStartDate = new GadgetTopicSpecification(new SearchCriteria("updatedAt", ">", startDate));
                specEndDate = new GadgetTopicSpecification(new SearchCriteria("updatedAt", "<", endDate));
            }
            return topicRepository.count(Specification.where(projectSpec).and(userSpec).and(topicTypesSpec).and(specStartDate).and(specEndDate));
        } else {
            return topicRepository.count(Specification.where(projectSpec).and(userSpec).and(topicTypesSpec));
        }
    }

    @Override
    public List<Gadget> getByProjectId(UUID id) {
        return gadgetRepository.findAllByProjectId(id);
    }


}
