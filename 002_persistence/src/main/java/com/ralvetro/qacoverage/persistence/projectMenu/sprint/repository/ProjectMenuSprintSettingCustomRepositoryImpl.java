/*
 * Implements detach for settings through the injected JPA entity manager. Spring Data finds it by
 * the Impl suffix.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ProjectMenuSprintSettingCustomRepositoryImpl implements ProjectMenuSprintSettingCustomRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void detach(ProjectMenuSprintSetting menuSprintSetting) {
        // After this call, changes to the setting object are not written back on flush.
        entityManager.detach(menuSprintSetting);
    }
}
