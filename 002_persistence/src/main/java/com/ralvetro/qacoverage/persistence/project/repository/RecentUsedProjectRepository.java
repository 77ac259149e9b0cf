/*
 * Spring Data repository for per-user recent project usage records.
 */
package com.ralvetro.qacoverage.persistence.project.repository;

import com.ralvetro.qacoverage.persistence.project.entity.RecentUsedProject;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RecentUsedProjectRepository extends JpaRepository<RecentUsedProject, UUID> {
    /**
     * Parameters bind by position, so the underscore names do not affect the derived query; it
     * returns null when no record exists.
     */
    RecentUsedProject findByProjectIdAndUserId (UUID project_id, UUID user_id);

    /**
     * Pages through every usage record of one user; ordering comes from the Pageable.
     */
    Page<RecentUsedProject> findAllByUserId(UUID user_id, Pageable pageable);

    Page<RecentUsedProject> findAll(Specification<RecentUsedProject> spec, Pageable pageable);
}
