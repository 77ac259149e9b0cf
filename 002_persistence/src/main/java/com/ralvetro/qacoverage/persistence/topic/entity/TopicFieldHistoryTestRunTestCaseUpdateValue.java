/*
 * JPA entity mapped to "qacoverage_topic_field_history_test_run_test_case_update_value" that
 * records a change to one test case inside a test run, as a child of a TopicFieldHistory. Every
 * row carries a test case key. Alongside it, any mix of step number, result status id, actual
 * result text and execution time can be set, chosen by the constructor overload or the setters.
 * The parent history is set only through setTopicHistory, and its join column is declared
 * non-nullable.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_history_test_run_test_case_update_value")
public class TopicFieldHistoryTestRunTestCaseUpdateValue extends AbstractEntity {

    /**
     * Lazy association: the parent history is loaded on first access, not together with this row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_History_Id", nullable = false)
    private TopicFieldHistory topicHistory;

    @Column(name = "test_Case_Key")
    private String testCaseKey;


    @Column(name = "step_number")
    private String stepNumber;

    /**
     * The status id is a UUID, and the column definition declares it as a 16-byte binary column.
     */
    @Column(name = "test_Result_Status_Id",columnDefinition = "BINARY(16)")
    private UUID testResultStatusId;

    /**
     * TEXT column, so the actual result can be longer than a default varchar.
     */
    @Column(name = "actual_result", columnDefinition = "TEXT")
    private String actualResult;
    
    /**
     * This is a primitive int, so a row built without an execution time holds 0 rather than an
     * absent value.
     */
    @Column(name = "execution_time")
    private int executionTime;
	

	public TopicFieldHistory getTopicHistory() {
		return topicHistory;
	}

	public String getTestCaseKey() {
		return testCaseKey;
	}

	public void setTestCaseKey(String testCaseKey) {
		this.testCaseKey = testCaseKey;
	}

	public void setTopicHistory(TopicFieldHistory topicHistory) {
		this.topicHistory = topicHistory;
	}

	/**
	 * Sets only the test case key; every other value keeps its default (null, or 0 for execution
	 * time).
	 */
	public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey) {
		this.testCaseKey = testCaseKey;
	}
	
	
    public String getStepNumber() {
		return stepNumber;
	}

	public void setStepNumber(String stepNumber) {
		this.stepNumber = stepNumber;
	}

	public UUID getTestResultStatusId() {
		return testResultStatusId;
	}

	public void setTestResultStatusId(UUID testResultStatusId) {
		this.testResultStatusId = testResultStatusId;
	}

	public String getActualResult() {
		return actualResult;
	}

	public void setActualResult(String actualResult) {
		this.actualResult = actualResult;
	}

	public int getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(int executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * No-argument constructor for JPA instantiation.
	 */
	public TopicFieldHistoryTestRunTestCaseUpdateValue() {
	 }
    
    /**
     * Overload chosen by argument type. With a null literal as the second argument, as in ("K-1",
     * null), both this and the (String, String) overload apply, so the call is ambiguous and will
     * not compile unless the null is cast.
     */
    public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey,UUID testResultStatus) {
        this.testCaseKey = testCaseKey;
        this.testResultStatusId = testResultStatus;
    }
    /**
     * Sets the key and the actual result text; the status id stays null.
     */
    public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey,String actualResult) {
        this.testCaseKey = testCaseKey;
        this.actualResult = actualResult;
    }
    /**
     * Sets the key and the execution time; for example, ("K-1", 30) stores 30 and leaves the step,
     * status and result null.
     */
    public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey,int executionTime) {
        this.testCaseKey = testCaseKey;
        this.executionTime = executionTime;
    }
    /**
     * Step-level status change: sets the key, step number and status id, and leaves the actual
     * result null.
     */
    public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey,String stepNumber,UUID testResultStatus) {
        this.testCaseKey = testCaseKey;
        this.stepNumber = stepNumber;
        this.testResultStatusId = testResultStatus;
     }
    /**
     * The same as the three-argument step constructor, but it also records the actual result text.
     */
    public TopicFieldHistoryTestRunTestCaseUpdateValue(String testCaseKey,String stepNumber,UUID testResultStatus,
    		String actualResult) {
        this.testCaseKey = testCaseKey;
        this.stepNumber = stepNumber;
        this.testResultStatusId = testResultStatus;
        this.actualResult = actualResult;
    }

}
