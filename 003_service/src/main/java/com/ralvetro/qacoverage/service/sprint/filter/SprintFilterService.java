/*
 * Declares the operations on a project's saved sprint filters and on their user and topic-type
 * entries. It covers listing the filters a user may see, optionally narrowed to own or shared
 * ones, and saving, loading by id and deleting filters and entries.
 */
package com.ralvetro.qacoverage.service.sprint.filter;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface SprintFilterService {
    List<SprintFilter> getAllByProjectAndUser(Project project, User connectedUser);

    SprintFilter save(SprintFilter sprintFilter);

    SprintFilter getById(UUID id);

    void delete(SprintFilter sprintFilter);

    SprintFilterUser getSprintFilterUserById(UUID id);

    void deleteSprintFilterUser(SprintFilterUser sprintFilterUser);

    SprintFilterTopicType getSprintFilterTopicTypeById(UUID id);

    void deleteSprintFilterTopicType(SprintFilterTopicType sprintFilterTopicType);

    /**
     * filterStr chooses between the user's own filters and the public filters of other owners.
     */
    List<SprintFilter> getAllByProjectAndUserAndFilter(Project project, User connectedUser, String filterStr);
}
