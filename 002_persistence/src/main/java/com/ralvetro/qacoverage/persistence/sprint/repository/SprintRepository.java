/*
 * Spring Data JPA repository for Sprint rows, with name-derived queries that find a project's
 * sprints by name, key, status or position, and that find the newest or highest-ordered one.
 */
package com.ralvetro.qacoverage.persistence.sprint.repository;

import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SprintRepository extends JpaRepository<Sprint, UUID> {

    /**
     * Sorts by order descending and takes the first row, which gives the sprint with the highest
     * order in the project, or null when the project has no sprints.
     */
    Sprint findTopByProjectIdOrderByOrderDesc(final UUID projectId);

    Sprint findByName(final String name);

    List<Sprint> findAllByProjectId(final UUID projectId);

    List<Sprint> findAllByProjectIdOrderByCreatedAt(final UUID projectId);

    List<Sprint> findAll(final Specification<Sprint> specs, final Sort sort);

    List<Sprint> findByProjectId(final UUID projectId);

    List<Sprint> findAllByProjectIdAndStatusNotOrderByCreatedAt(final UUID id, String status);

    /**
     * Order is compared strictly, so the sprint at afterOrder itself is excluded.
     */
    List<Sprint> findAllByProjectIdAndOrderGreaterThanOrderByOrderAsc(final UUID projectId, final int afterOrder);

    Sprint findByNameAndProjectId(final String sprintName, final UUID projectId);

    Sprint findTopByProjectIdOrderByCreatedAtDesc(final UUID projectId);

    int count(final Specification<Sprint> specification);

    Sprint findByKeyAndProjectId(final String sprintKey, final UUID projectId);

    List<Sprint> findAllByProjectAccountId(final UUID accountId);

}
