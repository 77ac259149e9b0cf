/*
 * Declares the operations on sprint columns belonging to a ProjectMenuSprintSetting and on the
 * statuses inside each column, each status linked to a TopicFieldStatus. Both columns and statuses
 * hold an integer order, so the contract pairs last-order lookups with before, between and after
 * queries around a selected entry.
 */
package com.ralvetro.qacoverage.service.sprint.column;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import java.util.List;
import java.util.UUID;

public interface SprintColumnService {

    ProjectMenuSprintColumn getColumn(UUID columnId);

    /**
     * The second argument is the other end of the range; which end is inclusive depends on
     * direction, as the implementation shows.
     */
    List<ProjectMenuSprintColumn> getColumnsBetweenSelected(ProjectMenuSprintColumn selectedProjectMenuSprintColumn, ProjectMenuSprintColumn afterSelectedProjectMenuSprintColumn);

    ProjectMenuSprintColumn saveColumn(ProjectMenuSprintColumn projectMenuSprintColumn);

    List<ProjectMenuSprintColumn> getColumnsAfterSelected(ProjectMenuSprintColumn selectedProjectMenuSprintColumn);

    /**
     * Returns 0, not an error, when the setting has no columns; getLastColumnStatusOrder follows
     * the same rule for statuses.
     */
    int getLastColumnOrder(ProjectMenuSprintSetting projectMenuSprintSetting);

    int getLastColumnStatusOrder(ProjectMenuSprintColumn projectMenuSprintColumn);

    ProjectMenuSprintColumnStatus saveColumnStatus(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus);

    void delete(ProjectMenuSprintColumn projectMenuSprintColumn);

    ProjectMenuSprintColumnStatus getColumnStatus(UUID projectMenuSprintColumnStatusId);

    void deleteStatus(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus);

    List<ProjectMenuSprintColumnStatus> geColumnStatusesBetweenSelected(ProjectMenuSprintColumnStatus selectedProjectMenuSprintColumnStatus, ProjectMenuSprintColumnStatus afterSelectedProjectMenuSprintColumnStatus);

    List<ProjectMenuSprintColumnStatus> getColumnStatusesAfterSelected(ProjectMenuSprintColumnStatus selectedProjectMenuSprintColumnStatus);

    List<ProjectMenuSprintColumnStatus> getColumnStatusesBeforeSelected(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus);

    /**
     * Returns the column entity with the highest order instead of just its number.
     */
    ProjectMenuSprintColumn getLastColumn(ProjectMenuSprintSetting projectMenuSprintSetting);

    List<ProjectMenuSprintColumnStatus> getColumnStatuses(ProjectMenuSprintColumn projectMenuSprintColumn);

    /**
     * Searches across all columns for statuses linked to one TopicFieldStatus.
     */
    List<ProjectMenuSprintColumnStatus> getColumnStatusesByTopicFieldStatus(TopicFieldStatus topicFieldStatus);

    /**
     * Returns one status for a column and TopicFieldStatus pair.
     */
    ProjectMenuSprintColumnStatus getByProjectMenuSprintColumnAndTopicFieldStatusValue(ProjectMenuSprintColumn firstColumn, TopicFieldStatus topicFieldStatus);
}
