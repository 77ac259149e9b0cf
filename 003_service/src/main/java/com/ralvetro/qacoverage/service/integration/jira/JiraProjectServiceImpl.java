/*
 * Implements JiraProjectService by passing each call directly to JiraProjectRepository, adding
 * only the conversion of a missing id lookup to null.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.integration.jira.repository.JiraProjectRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JiraProjectServiceImpl implements JiraProjectService {
    /**
     * Injected by Spring through field injection.
     */
    @Autowired
    JiraProjectRepository jiraProjectRepository;


    @Override
    public JiraProject save(JiraProject jiraProject) {
        return jiraProjectRepository.save(jiraProject) ;
    }

    @Override
    public void delete(JiraProject jP) {
        jiraProjectRepository.delete(jP) ;
    }

    @Override
    public JiraProject getByJiraProjectIdAndJiraConnectionProject(Long projectId, UUID jiraConnectionProjectId) {
        // Both keys must match: the numeric Jira project id and the UUID of the owning connection
        // project.
        return jiraProjectRepository.findByProjectIdAndJiraConnectionProjectId(projectId, jiraConnectionProjectId);
    }

    @Override
    public JiraProject get(UUID id) {
        // Returns null instead of an Optional when no project has this id.
        return jiraProjectRepository.findById(id).orElse(null);
    }
}
