/*
 * Supplies the detach operation for column statuses through the injected JPA entity manager.
 * Spring Data links it to the repository by the Impl suffix on the custom interface name.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ProjectMenuSprintColumnStatusCustomRepositoryImpl implements ProjectMenuSprintColumnStatusCustomRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void detach(ProjectMenuSprintColumnStatus columnStatus) {
        // Once detached, a status is no longer tracked, so later changes to it are not flushed.
        entityManager.detach(columnStatus);
    }
}
