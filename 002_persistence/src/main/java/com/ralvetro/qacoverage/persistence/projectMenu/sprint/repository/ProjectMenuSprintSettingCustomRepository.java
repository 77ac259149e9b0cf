/*
 * Declares a detach operation on sprint settings, merged into the setting repository beside its
 * derived queries.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;

public interface ProjectMenuSprintSettingCustomRepository {
    void detach(ProjectMenuSprintSetting menuSprintSetting);
}
