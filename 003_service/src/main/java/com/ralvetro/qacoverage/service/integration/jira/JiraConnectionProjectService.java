/*
 * Declares lookup by project id, save and delete for JiraConnectionProject records.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;

import java.util.UUID;

public interface JiraConnectionProjectService {
    JiraConnectionProject getByProjectId(UUID projectId);
    JiraConnectionProject save(JiraConnectionProject jiraConnectionProject);
    void delete(JiraConnectionProject jiraConnectionProject);
}
