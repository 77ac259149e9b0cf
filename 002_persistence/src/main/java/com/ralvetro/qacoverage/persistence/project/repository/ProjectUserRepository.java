/*
 * Spring Data repository for ProjectUser membership rows, queried by project, user and role ids or
 * by a Specification.
 */
package com.ralvetro.qacoverage.persistence.project.repository;

import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProjectUserRepository extends JpaRepository<ProjectUser, UUID> {

    /**
     * Follows the project.id and user.id paths; it returns null when the user has no membership in
     * that project.
     */
    ProjectUser findByProjectIdAndUserId(UUID projectId, UUID userId);

    Page<ProjectUser> findAll(Specification<ProjectUser> spec, Pageable pageable);

    int count(Specification<ProjectUser> spec);

    List<ProjectUser> findAll(Specification<ProjectUser> spec);

    /**
     * Lists the memberships of one project that hold the given role, matched through
     * userProjectRole.id.
     */
    List<ProjectUser> findByProjectIdAndUserProjectRoleId(UUID projectId, UUID userProjectRoleId);

    List<ProjectUser> findByUserId(UUID userId);
}
