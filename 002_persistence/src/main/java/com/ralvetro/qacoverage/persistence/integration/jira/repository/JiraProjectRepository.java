/*
 * Spring Data repository for Jira projects, found by a Long projectId that is separate from the
 * UUID primary key; the second finder also requires the given connection-project.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.repository;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface JiraProjectRepository extends JpaRepository<JiraProject, UUID>  {

    public JiraProject findByProjectId(Long projectId);

    public JiraProject findByProjectIdAndJiraConnectionProjectId(Long projectId, UUID connectionProjectId);
}
