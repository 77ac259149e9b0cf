/*
 * A Spring service that passes each project-link operation unchanged to the injected repository,
 * with no checks or mapping of its own. Results, nulls and failures are whatever the repository
 * produces.
 */
package com.ralvetro.qacoverage.service.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.repository.TestRunWebhookConnectionProjectRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestRunWebhookConnectionProjectServiceImpl implements TestRunWebhookConnectionProjectService {

    /**
     * Spring injects this field, so an instance built with new outside the container has a null
     * repository and fails on first use.
     */
    @Autowired
    private TestRunWebhookConnectionProjectRepository testRunWebhookConnectionProjectRepository;

    @Override
    public TestRunWebhookConnectionProject save(TestRunWebhookConnectionProject testRunWebhookConnectionProject) {
        return testRunWebhookConnectionProjectRepository.save(testRunWebhookConnectionProject);
    }

    @Override
    public TestRunWebhookConnectionProject findByProjectId(UUID projectId) {
        // A missing link is not turned into an error here; the caller gets exactly what the
        // repository finder returns for this project id.
        return testRunWebhookConnectionProjectRepository.findByProjectId(projectId);
    }

    @Override
    public void delete(TestRunWebhookConnectionProject testRunWebhookConnectionProject) {
        testRunWebhookConnectionProjectRepository.delete(testRunWebhookConnectionProject);
    }

}
