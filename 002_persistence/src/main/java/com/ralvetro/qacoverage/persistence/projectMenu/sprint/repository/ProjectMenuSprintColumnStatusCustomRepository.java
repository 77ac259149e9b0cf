/*
 * Declares a detach operation on sprint column statuses, which the Spring Data repository adds
 * beside its derived queries.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;

public interface ProjectMenuSprintColumnStatusCustomRepository {
    void detach(ProjectMenuSprintColumnStatus columnStatus);
}
