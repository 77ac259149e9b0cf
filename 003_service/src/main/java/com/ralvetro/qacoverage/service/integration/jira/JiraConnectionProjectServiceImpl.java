/*
 * Implements JiraConnectionProjectService by passing each call directly to the Spring Data
 * repository, with no added checks or logic.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.jira.repository.JiraConnectionProjectRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JiraConnectionProjectServiceImpl implements JiraConnectionProjectService {

    /**
     * Injected by Spring through field injection, so the service cannot work when constructed
     * outside the container.
     */
    @Autowired
    JiraConnectionProjectRepository jiraConnectionProjectRepository;

    @Override
    public JiraConnectionProject getByProjectId(UUID projectId) {
        // Whatever the repository returns for an unmatched id is passed straight to the caller.
        return jiraConnectionProjectRepository.findByProjectId(projectId) ;
    }

    @Override
    public JiraConnectionProject save(JiraConnectionProject jiraConnectionProject) {
        return jiraConnectionProjectRepository.save(jiraConnectionProject) ;
    }

    @Override
    public void delete(JiraConnectionProject jiraConnectionProject) {
        jiraConnectionProjectRepository.delete(jiraConnectionProject);
    }
}
