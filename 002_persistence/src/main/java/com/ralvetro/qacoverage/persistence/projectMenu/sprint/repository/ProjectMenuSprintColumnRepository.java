/*
 * Spring Data derives each query here from its method name, reading the sprint columns of one
 * sprint setting by their order value. The list queries return their rows in ascending order.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProjectMenuSprintColumnRepository extends JpaRepository<ProjectMenuSprintColumn, UUID> {
    /**
     * Returns the column with the highest order in the setting, or null when the setting has none.
     */
    ProjectMenuSprintColumn findTopByProjectMenuSprintSettingIdOrderByOrderDesc(UUID projectMenuSprintSettingId);
    /**
     * The lower bound is exclusive and the upper inclusive: bounds 2 and 5 return orders 3, 4 and
     * 5. The next method excludes 5 as well.
     */
    List<ProjectMenuSprintColumn> findAllByProjectMenuSprintSettingIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID projectMenuSprintSettingId, int lowerOrder, int upperOrder);
    List<ProjectMenuSprintColumn> findAllByProjectMenuSprintSettingIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID projectMenuSprintSettingId, int lowerOrder, int upperOrder);
    List<ProjectMenuSprintColumn> findAllByProjectMenuSprintSettingIdAndOrderGreaterThanOrderByOrderAsc(UUID projectMenuSprintSettingId, int order);
}
