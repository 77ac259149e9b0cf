/*
 * Declares the extra detach operation mixed into the schema repository.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;

public interface ProjectMenuSchemaCustomRepository {
    void detachProjectMenu(ProjectMenuSchema projectMenuSchema);
}
