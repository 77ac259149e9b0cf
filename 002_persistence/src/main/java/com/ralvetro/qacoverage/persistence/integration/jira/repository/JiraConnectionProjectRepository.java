/*
 * Spring Data repository for Jira connection-project links; findByProjectId returns the single
 * match, returns null when none matches and throws when several rows match.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.repository;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface JiraConnectionProjectRepository extends JpaRepository<JiraConnectionProject, UUID> {

    public JiraConnectionProject findByProjectId(UUID projectId);
}
