/*
 * Spring Data JPA repository for SprintFilter rows keyed by UUID, whose queries come from the
 * method names and select a project's filters by owner, by public flag or by both, some sorted by
 * creation time.
 */
package com.ralvetro.qacoverage.persistence.sprint.repository;

import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SprintFilterRepository extends JpaRepository<SprintFilter, UUID> {

    /**
     * Derived predicates bind And before Or, so this matches (projectId and ownerId) or isPublic
     * as one disjunction.
     */
    List<SprintFilter> findByProjectIdAndOwnerIdOrIsPublic(final UUID projectId, final UUID ownerId, final boolean isPublic);

    List<SprintFilter> findByProjectIdAndOwnerId(final UUID projectId, final UUID ownerId);

    List<SprintFilter> findByProjectIdAndIsPublic(final UUID projectId, final boolean isPublic);

    List<SprintFilter> findByProjectIdAndIsPublicAndOwnerIdNot(final UUID projectId, final boolean isPublic, final UUID ownerId);

    List<SprintFilter> findByProjectIdAndOwnerIdOrderByCreatedAt(final UUID projectId, final UUID ownerId);

    List<SprintFilter> findByProjectIdAndIsPublicAndOwnerIdNotOrderByCreatedAt(final UUID projectId, final boolean isPublic, final UUID ownerId);

    List<SprintFilter> findByProjectId(final UUID projectId);

}
