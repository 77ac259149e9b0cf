/*
 * Spring Data repository for webhook connection-project links; findByProjectId matches the link's
 * project association and returns null when absent, throwing if several links name the project.
 */
package com.ralvetro.qacoverage.persistence.integration.testRunWebhook.repository;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnectionProject;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunWebhookConnectionProjectRepository extends JpaRepository<TestRunWebhookConnectionProject, UUID> {

    public TestRunWebhookConnectionProject findByProjectId(UUID projectId);
}
