/*
 * Links one test run step to another topic used as a ticket, together with the user who created
 * the link and the link type. Unlike the Jira and Azure links, it points at an internal Topic
 * entity instead of holding an external id. The step field owns the foreign key behind the step's
 * ticket list.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_test_run_test_case_step_ticket")
public class TestRunTestCaseStepTicket extends AbstractEntity {

    /**
     * Many-to-one, so the same topic can be linked from several steps. It is lazily loaded and not
     * null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Ticket_Id", nullable = false, insertable = true, updatable = true)
    private Topic topicTicket;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Run_Test_Case_Step_Id", nullable = false, insertable = true, updatable = true)
    private TestRunTestCaseStep testRunTestCaseStep;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
    private User createdBy;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
    private TopicLinkType topicLinkType;

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Topic getTopicTicket() {
        return topicTicket;
    }

    public void setTopicTicket(Topic topicTicket) {
        this.topicTicket = topicTicket;
    }

    public TestRunTestCaseStep getTestRunTestCaseStep() {
        return testRunTestCaseStep;
    }

    /**
     * Sets only this side of the link. The step's ticket list is not updated.
     */
    public void setTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep) {
        this.testRunTestCaseStep = testRunTestCaseStep;
    }

    /**
     * Sets all four not-null joins, so the entity can be saved as built.
     */
    public TestRunTestCaseStepTicket(User createdBy, Topic topicTicket, TestRunTestCaseStep testRunTestCaseStep, TopicLinkType topicLinkType) {
        this.createdBy = createdBy;
        this.topicTicket = topicTicket;
        this.testRunTestCaseStep = testRunTestCaseStep;
        this.topicLinkType = topicLinkType;
    }

    /**
     * Leaves the step null. The step constructor that takes lists fills it in; otherwise call
     * setTestRunTestCaseStep before saving.
     */
    public TestRunTestCaseStepTicket(User createdBy, Topic topicTicket, TopicLinkType topicLinkType) {
        this.topicTicket = topicTicket;
        this.createdBy = createdBy;
        this.topicLinkType = topicLinkType;
    }

    public TopicLinkType getTopicLinkType() {
        return topicLinkType;
    }

    public void setTopicLinkType(TopicLinkType topicLinkType) {
        this.topicLinkType = topicLinkType;
    }

    /**
     * JPA needs this constructor when rows are loaded.
     */
    public TestRunTestCaseStepTicket() {
    }
}
