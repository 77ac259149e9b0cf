/*
 * Spring Data finds this fragment by its Impl suffix and merges it into the schema repository.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ProjectMenuSchemaCustomRepositoryImpl implements ProjectMenuSchemaCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;


    @Override
    public void detachProjectMenu(ProjectMenuSchema projectMenuSchema) {
        // Once detached, later changes to the schema are no longer flushed.
        entityManager.detach(projectMenuSchema);
    }
}
