/*
 * Implements SprintColumnService by passing each call to one of two Spring Data repositories, one
 * for columns and one for column statuses. Columns are grouped by their sprint setting's id and
 * statuses by their column's id, and every positional query compares the integer order field only
 * inside that group. Lookups by id turn a missing row into null rather than an Optional, and the
 * last-order methods return 0 for an empty group.
 */
package com.ralvetro.qacoverage.service.sprint.column;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.ProjectMenuSprintColumnRepository;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.ProjectMenuSprintColumnStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SprintColumnServiceImpl implements SprintColumnService {

    /**
     * Column queries filter by the id of the owning ProjectMenuSprintSetting.
     */
    @Autowired
    private ProjectMenuSprintColumnRepository projectMenuSprintColumnRepository;
    /**
     * Status queries filter by the owning column's id or by a TopicFieldStatus id.
     */
    @Autowired
    private ProjectMenuSprintColumnStatusRepository projectMenuSprintColumnStatusRepository;

    @Override
    public ProjectMenuSprintColumn getColumn(UUID columnId) {
        // Returns null when no column has this id.
        return projectMenuSprintColumnRepository.findById(columnId).orElse(null);
    }

    @Override
    public List<ProjectMenuSprintColumn> getColumnsBetweenSelected(ProjectMenuSprintColumn selectedProjectMenuSprintColumn, ProjectMenuSprintColumn afterSelectedProjectMenuSprintColumn) {
        // Direction decides which end is inclusive: moving forward from selected order 2 to target
        // 5 gives orders 3, 4 and 5, while moving back from 5 to 2 gives only 3 and 4. Equal
        // orders fall into the else branch and give an empty range.
        if (selectedProjectMenuSprintColumn.getOrder() < afterSelectedProjectMenuSprintColumn.getOrder()) {
            // Both branches scope the range to the selected column's setting; the target column is
            // used only for its order.
            return projectMenuSprintColumnRepository.findAllByProjectMenuSprintSettingIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(selectedProjectMenuSprintColumn.getProjectMenuSprintSetting().getId(),selectedProjectMenuSprintColumn.getOrder(),afterSelectedProjectMenuSprintColumn.getOrder());
        }else {
            return projectMenuSprintColumnRepository.findAllByProjectMenuSprintSettingIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(selectedProjectMenuSprintColumn.getProjectMenuSprintSetting().getId(),afterSelectedProjectMenuSprintColumn.getOrder(), selectedProjectMenuSprintColumn.getOrder());
        }
    }

    @Override
    public ProjectMenuSprintColumn saveColumn(ProjectMenuSprintColumn projectMenuSprintColumn) {
        return projectMenuSprintColumnRepository.save(projectMenuSprintColumn);
    }

    @Override
    public List<ProjectMenuSprintColumn> getColumnsAfterSelected(ProjectMenuSprintColumn selectedProjectMenuSprintColumn) {
        // Strictly greater than the selected order, ascending, so the immediate successor comes
        // first.
        return projectMenuSprintColumnRepository.findAllByProjectMenuSprintSettingIdAndOrderGreaterThanOrderByOrderAsc(selectedProjectMenuSprintColumn.getProjectMenuSprintSetting().getId(), selectedProjectMenuSprintColumn.getOrder());
    }

    @Override
    public int getLastColumnOrder(ProjectMenuSprintSetting projectMenuSprintSetting) {
        // Runs the top-by-order query once to test for null and again to read the order; with
        // orders 1, 2 and 3 the result is 3, and an empty setting yields 0.
        return projectMenuSprintColumnRepository.findTopByProjectMenuSprintSettingIdOrderByOrderDesc(projectMenuSprintSetting.getId()) != null ? projectMenuSprintColumnRepository.findTopByProjectMenuSprintSettingIdOrderByOrderDesc(projectMenuSprintSetting.getId()).getOrder() : 0;
    }

    @Override
    public ProjectMenuSprintColumn getLastColumn(ProjectMenuSprintSetting projectMenuSprintSetting) {
        // May return null for an empty setting; getLastColumnOrder treats a null from this same
        // query that way.
        return projectMenuSprintColumnRepository.findTopByProjectMenuSprintSettingIdOrderByOrderDesc(projectMenuSprintSetting.getId());
    }

    @Override
    public int getLastColumnStatusOrder(ProjectMenuSprintColumn projectMenuSprintColumn) {
        // Same pattern per column: the highest status order, or 0 when the column has no statuses.
        return projectMenuSprintColumnStatusRepository.findTopByProjectMenuSprintColumnIdOrderByOrderDesc(projectMenuSprintColumn.getId()) != null ? projectMenuSprintColumnStatusRepository.findTopByProjectMenuSprintColumnIdOrderByOrderDesc(projectMenuSprintColumn.getId()).getOrder() : 0;
    }

    @Override
    public ProjectMenuSprintColumnStatus saveColumnStatus(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
        // Use the returned entity, since Spring Data's save may return a different instance than
        // the one passed in.
        return projectMenuSprintColumnStatusRepository.save(projectMenuSprintColumnStatus);
    }

    @Override
    public void delete(ProjectMenuSprintColumn projectMenuSprintColumn) {
        projectMenuSprintColumnRepository.delete(projectMenuSprintColumn);
    }

    @Override
    public ProjectMenuSprintColumnStatus getColumnStatus(UUID projectMenuSprintColumnStatusId) {
        // Returns null when no status has this id.
        return projectMenuSprintColumnStatusRepository.findById(projectMenuSprintColumnStatusId).orElse(null);
    }

    @Override
    public void deleteStatus(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
        projectMenuSprintColumnStatusRepository.delete(projectMenuSprintColumnStatus);
    }

    @Override
    public List<ProjectMenuSprintColumnStatus> geColumnStatusesBetweenSelected(ProjectMenuSprintColumnStatus selectedProjectMenuSprintColumnStatus, ProjectMenuSprintColumnStatus afteProjectMenuSprintColumnStatus) {
        // Same rule as getColumnsBetweenSelected, within the selected status's column: forward
        // from order 1 to 4 gives 2, 3 and 4, backward from 4 to 1 gives 2 and 3.
        if (selectedProjectMenuSprintColumnStatus.getOrder() < afteProjectMenuSprintColumnStatus.getOrder()) {
            return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(selectedProjectMenuSprintColumnStatus.getProjectMenuSprintColumn().getId(),selectedProjectMenuSprintColumnStatus.getOrder(),afteProjectMenuSprintColumnStatus.getOrder());
        }else {
            return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(selectedProjectMenuSprintColumnStatus.getProjectMenuSprintColumn().getId(),afteProjectMenuSprintColumnStatus.getOrder(), selectedProjectMenuSprintColumnStatus.getOrder());
        }
    }

    @Override
    public List<ProjectMenuSprintColumnStatus> getColumnStatusesAfterSelected(ProjectMenuSprintColumnStatus selectedProjectMenuSprintColumnStatus) {
        // Strictly after the selected status in its column, ascending.
        return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnIdAndOrderGreaterThanOrderByOrderAsc(selectedProjectMenuSprintColumnStatus.getProjectMenuSprintColumn().getId(), selectedProjectMenuSprintColumnStatus.getOrder());
    }

    @Override
    public List<ProjectMenuSprintColumnStatus> getColumnStatusesBeforeSelected(ProjectMenuSprintColumnStatus selectedProjectMenuSprintColumnStatus) {
        // Strictly before the selected status, still ascending, so the nearest predecessor is the
        // last element.
        return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnIdAndOrderLessThanOrderByOrderAsc(selectedProjectMenuSprintColumnStatus.getProjectMenuSprintColumn().getId(), selectedProjectMenuSprintColumnStatus.getOrder());
    }

    @Override
    public List<ProjectMenuSprintColumnStatus> getColumnStatuses(ProjectMenuSprintColumn projectMenuSprintColumn) {
        // The derived query has no OrderBy clause, so the order of the returned statuses is not
        // set by this query.
        return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnId(projectMenuSprintColumn.getId());
    }

    @Override
    public List<ProjectMenuSprintColumnStatus> getColumnStatusesByTopicFieldStatus(TopicFieldStatus topicFieldStatus) {
        // Not limited to one column or setting: every status linked to this TopicFieldStatus is
        // returned.
        return projectMenuSprintColumnStatusRepository.findAllByTopicFieldStatusId(topicFieldStatus.getId());
    }

    @Override
    public ProjectMenuSprintColumnStatus getByProjectMenuSprintColumnAndTopicFieldStatusValue(ProjectMenuSprintColumn firstColumn, TopicFieldStatus topicFieldStatus) {
        // Both ids must match, and the repository method returns one entity for the pair.
        return projectMenuSprintColumnStatusRepository.findAllByProjectMenuSprintColumnIdAndTopicFieldStatusId(firstColumn.getId(), topicFieldStatus.getId());
    }
}
