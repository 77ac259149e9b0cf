/*
 * Spring Data repository for menu schemas keyed by UUID, combining derived lookups by account with
 * the detach fragment.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectMenuSchemaRepository extends JpaRepository<ProjectMenuSchema, UUID>, ProjectMenuSchemaCustomRepository {

    Page<ProjectMenuSchema> findAll(Specification<ProjectMenuSchema> projectMenuSchemaSpecification, Pageable pageable);

    int count(Specification<ProjectMenuSchema> projectMenuSchemaSpecification);

    List<ProjectMenuSchema> findAllByAccountName(String accountName);

    ProjectMenuSchema findByNameAndAccountName(String name, String accountName);

    /**
     * Returns null when no schema matches; if more than one matches, Spring Data throws instead of
     * picking one.
     */
    ProjectMenuSchema findByAccountNameAndIsDefault(String accountName,boolean isDefault);

    /**
     * Returns the account's schemas whose ids are not in the given list.
     */
    List<ProjectMenuSchema> findAllByAccountNameAndIdNotIn(String accountName, List<UUID> ids);

    /**
     * Native SQL removes the row directly without loading it, so JPA cascades and orphan removal
     * do not run, and loaded instances stay in the persistence context.
     */
    @Override
    @Modifying
    @Query(value = "DELETE FROM qacoverage_project_menu_schema WHERE id = ?1", nativeQuery = true)
    void deleteById(UUID id);
}
