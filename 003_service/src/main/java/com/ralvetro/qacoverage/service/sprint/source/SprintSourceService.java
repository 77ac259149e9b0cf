/*
 * Declares saving sprint sources and looking them up by name, by id, or by topic category while
 * excluding sources already in use.
 */
package com.ralvetro.qacoverage.service.sprint.source;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;

import java.util.List;
import java.util.UUID;

public interface SprintSourceService {
    SprintSource getTypeByName(String name);

    SprintSource save(SprintSource sprintSource);

    List<SprintSource> getByTopicCategoryInAndIdNotIn(List<UUID> usedCategories, List<UUID> usedSprintSources);

    SprintSource get(UUID id);
}
