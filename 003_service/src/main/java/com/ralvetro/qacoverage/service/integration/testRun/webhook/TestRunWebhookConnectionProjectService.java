/*
 * Declares the persistence operations for the link between a webhook connection and a project:
 * save a link, look one up by project id, or delete it.
 */
package com.ralvetro.qacoverage.service.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnectionProject;

import java.util.UUID;

public interface TestRunWebhookConnectionProjectService {

    TestRunWebhookConnectionProject save(TestRunWebhookConnectionProject testRunWebhookConnectionProject);

    TestRunWebhookConnectionProject findByProjectId(UUID projectId);

    void delete(TestRunWebhookConnectionProject testRunWebhookConnectionProject);

}
