/*
 * Stores the outcome of running one script step inside a test run case: the result status, the
 * script step that ran, a free-text actual result, and three lists of linked tickets, Jira issues
 * and Azure DevOps work items. Each child row owns the foreign key back to this step through its
 * testRunTestCaseStep field, so a child is linked only once that field points here. The
 * list-taking constructor does that wiring before it stores the lists. Persisting or removing a
 * step cascades to all three lists, and dropping a child from a list deletes that child.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_test_run_test_case_step")
public class TestRunTestCaseStep extends AbstractEntity {


    /**
     * Lazily loaded. All three many-to-one columns here are declared not null, so each reference
     * must be set before the row is inserted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus stepStatus;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Run_Test_Case_Id", nullable = false, insertable = true, updatable = true)
    private TestRunTestCase testRunTestCase;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Case_Step_Id", nullable = false, insertable = true, updatable = true)
    private TopicTestScriptStep testCaseStep;

    /**
     * The TEXT column definition replaces the default 255-length string column, so long actual
     * results are not cut to that size.
     */
    @Column(name = "actual_result", columnDefinition = "TEXT")
    private String actualResult;

    /**
     * This is the inverse side: the list does not write the foreign key, each child's
     * testRunTestCaseStep does. With orphanRemoval, removing a ticket from this list deletes its
     * row on flush.
     */
    @OneToMany(mappedBy = "testRunTestCaseStep", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TestRunTestCaseStepTicket> testRunTestCaseStepTickets = new ArrayList<>();

    @OneToMany(mappedBy = "testRunTestCaseStep", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepJiraIssues = new ArrayList<>();

    @OneToMany(mappedBy = "testRunTestCaseStep", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TestRunTestCaseStepAzureDevopsWorkItem> testRunTestCaseStepAzureWorkItems = new ArrayList<>();

    /**
     * Leaves testRunTestCase null, so call setTestRunTestCase before persisting or the not-null
     * join column rejects the insert. The child lists start empty.
     */
    public TestRunTestCaseStep(TestResultStatus stepStatus, TopicTestScriptStep testCaseStep, String actualResult) {
        this.stepStatus = stepStatus;
        this.testCaseStep = testCaseStep;
        this.actualResult = actualResult;
    }

    public TestResultStatus getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(TestResultStatus stepStatus) {
        this.stepStatus = stepStatus;
    }

    public TestRunTestCase getTestRunTestCase() {
        return testRunTestCase;
    }

    public void setTestRunTestCase(TestRunTestCase testRunTestCase) {
        this.testRunTestCase = testRunTestCase;
    }

    public TopicTestScriptStep getTestCaseStep() {
        return testCaseStep;
    }

    public void setTestCaseStep(TopicTestScriptStep testCaseStep) {
        this.testCaseStep = testCaseStep;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    /**
     * Same as the three-argument constructor, but it also links the parent test run case, so the
     * step can be persisted as built.
     */
    public TestRunTestCaseStep(TestResultStatus stepStatus, TestRunTestCase testRunTestCase, TopicTestScriptStep testCaseStep, String actualResult) {
        this.stepStatus = stepStatus;
        this.testRunTestCase = testRunTestCase;
        this.testCaseStep = testCaseStep;
        this.actualResult = actualResult;
    }

    /**
     * A null list argument throws NullPointerException in the loops below. The given lists are
     * stored as they are, not copied, so later changes the caller makes to them show up here.
     */
    public TestRunTestCaseStep(TestResultStatus stepStatus, TopicTestScriptStep testCaseStep, String actualResult,
                               List<TestRunTestCaseStepAzureDevopsWorkItem> testRunTestCaseStepAzureWorkItems,
                               List<TestRunTestCaseStepTicket> testRunTestCaseStepTickets,
                               List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepjiraIssues)
    {
        this.stepStatus = stepStatus;
        this.testCaseStep = testCaseStep;
        this.actualResult = actualResult;

        // Point each child back at this step so the owning side of the relation is set
        for (TestRunTestCaseStepTicket testRunTestCaseStepTicket : testRunTestCaseStepTickets) {
            testRunTestCaseStepTicket.setTestRunTestCaseStep(this);
        }
        for (TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepWorkItem : testRunTestCaseStepAzureWorkItems) {
            testRunTestCaseStepWorkItem.setTestRunTestCaseStep(this);
        }
        for (TestRunTestCaseStepJiraIssue testRunTestCaseStepjiraIssue : testRunTestCaseStepjiraIssues) {
            testRunTestCaseStepjiraIssue.setTestRunTestCaseStep(this);
        }

        this.testRunTestCaseStepTickets = testRunTestCaseStepTickets;
        this.testRunTestCaseStepAzureWorkItems = testRunTestCaseStepAzureWorkItems;
        this.testRunTestCaseStepJiraIssues = testRunTestCaseStepjiraIssues;
    }

    public List<TestRunTestCaseStepTicket> getTestRunTestCaseStepTickets() {
        return testRunTestCaseStepTickets;
    }

    /**
     * Stores the list as given and does not set each ticket's back-reference, so callers must set
     * it themselves, as the list constructor does.
     */
    public void setTestRunTestCaseStepTickets(List<TestRunTestCaseStepTicket> testRunTestCaseStepTickets) {
        this.testRunTestCaseStepTickets = testRunTestCaseStepTickets;
    }

    public List<TestRunTestCaseStepJiraIssue> getTestRunTestCaseStepJiraIssues() {
        return testRunTestCaseStepJiraIssues;
    }

    public void setTestRunTestCaseStepJiraIssues(List<TestRunTestCaseStepJiraIssue> testRunTestCaseStepJiraIssues) {
        this.testRunTestCaseStepJiraIssues = testRunTestCaseStepJiraIssues;
    }

    public List<TestRunTestCaseStepAzureDevopsWorkItem> getTestRunTestCaseStepAzureWorkItems() {
        return testRunTestCaseStepAzureWorkItems;
    }

    public void setTestRunTestCaseStepAzureWorkItems(List<TestRunTestCaseStepAzureDevopsWorkItem> testRunTestCaseStepAzureWorkItems) {
        this.testRunTestCaseStepAzureWorkItems = testRunTestCaseStepAzureWorkItems;
    }

    /**
     * No-argument constructor that JPA needs to create the entity when loading rows.
     */
    public TestRunTestCaseStep() {
    }
}
