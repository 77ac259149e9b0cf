/*
 * Links one test run step to a Jira issue, which is identified by a numeric issue id within a
 * stored Jira project, together with the creating user and the link type. The step field owns the
 * foreign key that the step's Jira issue list is mapped by. All four joins are declared not null,
 * so each must be set before the insert.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_test_run_test_case_step_jira_issue")
public class TestRunTestCaseStepJiraIssue extends AbstractEntity {

    /**
     * Plain basic column that holds the external issue id. Nothing here checks it against the
     * project.
     */
    private Long issueId;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_jira_project_Id", nullable = false, insertable = true, updatable = true)
    private JiraProject jiraProject;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Run_Test_Case_Step_Id", nullable = false, insertable = true, updatable = true)
    private TestRunTestCaseStep testRunTestCaseStep;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
    private TopicLinkType topicLinkType;

    /**
     * No-argument constructor for JPA. All joins start null.
     */
    public TestRunTestCaseStepJiraIssue() {
    }

    /**
     * Sets all four joins, so no setter call is needed before saving. The step passed in should be
     * the one whose list will hold this issue.
     */
    public TestRunTestCaseStepJiraIssue(Long issueId, JiraProject jiraProject, TestRunTestCaseStep testRunTestCaseStep, User createdBy, TopicLinkType topicLinkType) {
        this.issueId = issueId;
        this.jiraProject = jiraProject;
        this.testRunTestCaseStep = testRunTestCaseStep;
        this.createdBy = createdBy;
        this.topicLinkType = topicLinkType;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public TestRunTestCaseStep getTestRunTestCaseStep() {
        return testRunTestCaseStep;
    }

    /**
     * Changes only this side of the link. The step's Jira issue list is not updated.
     */
    public void setTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep) {
        this.testRunTestCaseStep = testRunTestCaseStep;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public TopicLinkType getTopicLinkType() {
        return topicLinkType;
    }

    public JiraProject getJiraProject() {
        return jiraProject;
    }

    public void setJiraProject(JiraProject jiraProject) {
        this.jiraProject = jiraProject;
    }

    public void setTopicLinkType(TopicLinkType topicLinkType) {
        this.topicLinkType = topicLinkType;
    }
}
