/*
 * Links one test run step to an Azure DevOps work item by its integer id, and records who made the
 * link and its link type. The step field holds the foreign key that the step's Azure work item
 * list is mapped by. It must point at the owning step before the row is saved.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_test_run_test_case_step_azure_work_item")
public class TestRunTestCaseStepAzureDevopsWorkItem extends AbstractEntity {

    /**
     * This field has no annotation, so JPA maps it as a basic column by default. It stores only
     * the external id.
     */
    private Integer workItemId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Run_Test_Case_Step_Id", nullable = false, insertable = true, updatable = true)
    private TestRunTestCaseStep testRunTestCaseStep;


    /**
     * Lazy one-to-one link to the creating user. Like the other joins, it is declared not null.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
    private TopicLinkType topicLinkType;

    public TestRunTestCaseStepAzureDevopsWorkItem(Integer workItemId, TestRunTestCaseStep testRunTestCaseStep, User createdBy, TopicLinkType topicLinkType) {
        this.workItemId = workItemId;
        this.testRunTestCaseStep = testRunTestCaseStep;
        this.createdBy = createdBy;
        this.topicLinkType = topicLinkType;
    }

    /**
     * JPA uses this constructor when loading. It leaves every join unset.
     */
    public TestRunTestCaseStepAzureDevopsWorkItem() {
    }

    public Integer getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(Integer workItemId) {
        this.workItemId = workItemId;
    }

    public TestRunTestCaseStep getTestRunTestCaseStep() {
        return testRunTestCaseStep;
    }

    /**
     * Changes only this side of the link. The step's Azure work item list is not updated, so keep
     * both sides in line when changing them in memory.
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

    public void setTopicLinkType(TopicLinkType topicLinkType) {
        this.topicLinkType = topicLinkType;
    }
}
