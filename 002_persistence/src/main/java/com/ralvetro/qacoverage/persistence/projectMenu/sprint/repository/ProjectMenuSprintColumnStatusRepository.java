/*
 * Derived queries over column statuses, keyed by their column or by their topic field status, plus
 * the detach call inherited from the custom interface.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProjectMenuSprintColumnStatusRepository extends JpaRepository<ProjectMenuSprintColumnStatus, UUID>, ProjectMenuSprintColumnStatusCustomRepository {
    /**
     * Returns the status with the highest order in the column, or null when the column has none.
     */
    ProjectMenuSprintColumnStatus findTopByProjectMenuSprintColumnIdOrderByOrderDesc(UUID projectMenuSprintColumnId);
    List<ProjectMenuSprintColumnStatus> findAllByProjectMenuSprintColumnIdAndOrderLessThanOrderByOrderAsc(UUID projectMenuSprintColumnId, int order);
    /**
     * Bounds 1 and 3 return orders 2 and 3 in ascending order. The next method also drops the
     * upper bound itself.
     */
    List<ProjectMenuSprintColumnStatus> findAllByProjectMenuSprintColumnIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID projectMenuSprintColumnId, int lowerOrder, int upperOrder);
    List<ProjectMenuSprintColumnStatus> findAllByProjectMenuSprintColumnIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID projectMenuSprintColumnId, int lowerOrder, int upperOrder);
    List<ProjectMenuSprintColumnStatus> findAllByProjectMenuSprintColumnIdAndOrderGreaterThanOrderByOrderAsc(UUID projectMenuSprintColumnId, int order);
    List<ProjectMenuSprintColumnStatus> findAllByProjectMenuSprintColumnId(UUID projectMenuSprintColumnId);
    List<ProjectMenuSprintColumnStatus> findAllByTopicFieldStatusId(UUID topicFieldStatusId);
    /**
     * Returns a single status, or null when none matches. More than one match makes Spring Data
     * throw IncorrectResultSizeDataAccessException.
     */
    ProjectMenuSprintColumnStatus findAllByProjectMenuSprintColumnIdAndTopicFieldStatusId(UUID projectMenuSprintColumnId, UUID topicFieldStatusId);
}
