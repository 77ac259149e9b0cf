/*
 * JPA entity linking one project to a test run webhook connection, so one connection can serve
 * several projects while each project references at most one link. Project also points at this row
 * through its own join column, so both sides must be set for lookups from either end to agree.
 */
package com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_integration_test_run_webhook_connection_project")
public class TestRunWebhookConnectionProject extends AbstractEntity {

    /**
     * Nullable, so a link row may exist with no connection attached.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_integration_test_run_webhook_connection_Id", nullable = true, insertable = true, updatable = true)
    private TestRunWebhookConnection testRunWebhookConnection;

    /**
     * The link repository's findByProjectId queries this column, not the project's own foreign
     * key, so setting only the Project side leaves the link unfindable by project.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_project_Id", nullable = true, insertable = true, updatable = true)
    private Project project;

    public TestRunWebhookConnectionProject(TestRunWebhookConnection testRunWebhookConnection, Project project) {
        this.testRunWebhookConnection = testRunWebhookConnection;
        this.project = project;
    }

    public TestRunWebhookConnectionProject() {
    }

    public TestRunWebhookConnection getTestRunWebhookConnection() {
        return testRunWebhookConnection;
    }

    public void setTestRunWebhookConnection(TestRunWebhookConnection testRunWebhookConnection) {
        this.testRunWebhookConnection = testRunWebhookConnection;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
