/*
 * Records one Jira project by its Jira-side numeric id under a JiraConnectionProject, and owns the
 * topic links and test-run step issues that point at it. Both child lists cascade and remove
 * orphans, so deleting a project also deletes its links and issues.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_integration_jira_project")
public class JiraProject extends AbstractEntity {

    /**
     * Jira's own project id, separate from the entity id inherited from AbstractEntity.
     */
    @Column(name = "jira_project_id")
    private Long projectId;

    /**
     * Package-private; JiraConnectionProject sets it through the setter when projects are set or
     * added.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_integration_jira_connection_project_Id", nullable = true, insertable = true, updatable = true)
    JiraConnectionProject jiraConnectionProject;

    @OneToMany(mappedBy = "jiraProject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<JiraLink> jiraLinks = new ArrayList<JiraLink>();

    @OneToMany(mappedBy = "jiraProject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepJiraIssues = new ArrayList<>();

    public JiraProject() {

    }

    public JiraProject(Long projectId) {
        this.projectId = projectId;
    }

    public JiraConnectionProject getJiraConnectionProject() {
        return jiraConnectionProject;
    }

    public void setJiraConnectionProject(JiraConnectionProject jiraConnectionProject) {
        this.jiraConnectionProject = jiraConnectionProject;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public List<JiraLink> getJiraLinks() {
        return jiraLinks;
    }

    /**
     * Replaces the list object, whereas removeAllTestRunTestCaseStepJiraIssues empties the
     * existing one.
     */
    public void setJiraLinks(List<JiraLink> jiraLinks) {
        this.jiraLinks = jiraLinks;
    }

    public List<TestRunTestCaseStepJiraIssue> getTestRunTestCaseStepJiraIssues() {
        return testRunTestCaseStepJiraIssues;
    }

    public void setTestRunTestCaseStepJiraIssues(List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepJiraIssues) {
        this.testRunTestCaseStepJiraIssues = testRunTestCaseStepJiraIssues;
    }

    /**
     * Clears the list in place, so the same instance stays attached and orphan removal deletes
     * each issue on flush.
     */
    public void removeAllTestRunTestCaseStepJiraIssues() {
        this.testRunTestCaseStepJiraIssues.clear();
    }
}
