/*
 * Declares save, delete and lookup operations for JiraProject records, by UUID or by Jira project
 * id within a connection project.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;

import java.util.UUID;

public interface JiraProjectService {
    JiraProject save(JiraProject jiraProject);
    void delete(JiraProject jP);
    JiraProject getByJiraProjectIdAndJiraConnectionProject(Long pId, UUID jiraConnectionProjectId);
    JiraProject get(UUID id);
}
