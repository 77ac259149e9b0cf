package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A repository for sprint sources
 *
 * @see SprintSource
 */
public interface SprintSourceRepository extends JpaRepository<SprintSource, UUID> {
    /**
     * Returns the sprint source with the given name
     *
     * @param name the name to search for
     * @return the sprint source
     */
    SprintSource findByName(String name);

    /**
     * Returns the sprint sources of the given topic category ids
     *
     * @param ids the topic category ids to search for
     * @return the sprint sources
     */
    List<SprintSource> findByTopicCategoryIdIn(List<UUID> ids);

    /**
     * Returns the sprint sources of the given topic category ids, except those with the given sprint source ids
     *
     * @param excludeIds the sprint source ids to exclude
     * @param ids the topic category ids to search for
     * @return the sprint sources
     */
    List<SprintSource> findByIdNotInAndTopicCategoryIdIn(List<UUID> excludeIds, List<UUID> ids);
}
