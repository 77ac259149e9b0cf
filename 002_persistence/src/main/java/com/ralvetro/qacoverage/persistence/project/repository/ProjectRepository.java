/*
 * Spring Data repository for Project entities keyed by UUID, with lookups by name or project key
 * within an account, Specification-based filtering with or without paging, and a native delete.
 */
package com.ralvetro.qacoverage.persistence.project.repository;

import com.ralvetro.qacoverage.persistence.project.entity.Project;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectRepository extends JpaRepository<Project, UUID> {

    /**
     * Derived single-result query; it returns null when no project has that name in the account.
     */
    Project findByNameAndAccountName(String name, String accountName);

    Project findByProjectKeyAndAccountName(String projectKey, String accountName);

    /**
     * Applies the Specification as the WHERE clause and the Pageable for page size, offset and
     * sort.
     */
    Page<Project> findAll(Specification<Project> spec, Pageable pageable);

    int count(Specification<Project> spec);

    List<Project> findAll(Specification<Project> spec);

    List<Project> findByAccountName(String accountName);

    /**
     * Replaces the inherited delete with a raw SQL DELETE, so JPA cascades and orphan removal on
     * Project are not applied; dependent rows are left to database constraints, and the modifying
     * query must run inside a transaction.
     */
    @Override
    @Modifying
    @Query(
            nativeQuery = true,
            value = "DELETE FROM qacoverage_project WHERE id = ?1"
    )
    void deleteById(UUID id);
}
