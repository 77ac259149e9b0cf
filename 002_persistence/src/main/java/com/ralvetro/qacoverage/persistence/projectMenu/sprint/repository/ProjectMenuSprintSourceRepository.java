package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A repository for sprint source configs
 *
 * @see ProjectMenuSprintSource
 */
public interface ProjectMenuSprintSourceRepository extends JpaRepository<ProjectMenuSprintSource, UUID> {
}
