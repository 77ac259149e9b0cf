/*
 * Looks up sprint settings by menu schema, optionally also by active flag, and deletes them
 * through native SQL.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectMenuSprintSettingRepository extends JpaRepository<ProjectMenuSprintSetting, UUID>, ProjectMenuSprintSettingCustomRepository {
    ProjectMenuSprintSetting findByProjectMenuSchemaId(UUID projectMenuSchemaId);
    ProjectMenuSprintSetting findByProjectMenuSchemaIdAndIsActive(UUID projectMenuSchemaId, boolean isActive);

    /**
     * Native SQL deletes the row directly, so JPA cascades and entity callbacks are skipped and
     * copies already loaded remain in the persistence context.
     */
    @Override
    @Modifying
    @Query(value = "DELETE FROM qacoverage_project_menu_sprint_setting WHERE id = ?1", nativeQuery = true)
    void deleteById(UUID id);
}
