/*
 * Maps one test case's place in a test run. It joins two Topic rows, one as the run and one as the
 * case, and records the result status, executor, assignee, execution time, position and actual
 * result text. It owns its steps as a cascading, orphan-removing one-to-many collection whose
 * entries point back here. The constructors point each given step at this instance, while
 * setTestRunTestCaseSteps only swaps list contents and keeps the collection instance the
 * persistence provider tracks.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_test_run_test_case")
public class TestRunTestCase extends AbstractEntity {

	/**
	 * Stored as a bit column with default 0; the Java field also starts false.
	 */
	@Column(name = "is_executed_by_jenkins", columnDefinition = "bit default 0")
	private boolean isExecutedByJenkins = false;

	/**
	 * testRun and testCase both reference Topic, each through its own required join column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_TR_Id", nullable = false, insertable = true, updatable = true)
	private Topic testRun;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_TC_Id", nullable = false, insertable = true, updatable = true)
	private Topic testCase;

	/**
	 * Nullable, so a row can exist with no executor.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User executedBy;

	/**
	 * Required status; it must be set before the entity is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Test_Result_Status_Id", nullable = false, insertable = true, updatable = true)
	private TestResultStatus overallStatus;

	@Column(name = "execution_time")
	private int executionTime;

	/**
	 * Position of the case within the run; the column is named trTc_order rather than order, which
	 * is a reserved SQL word.
	 */
	@Column(name = "trTc_order")
	private int order;

	@Column(name = "overall_actual_result", columnDefinition = "TEXT")
	private String overallActualResult;

	/**
	 * Nullable; the shorter constructor leaves it null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Assignee_Id", nullable = true, insertable = true, updatable = true)
	private User assignee;

	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public TestRunTestCase() {
	};

	/**
	 * While the entity is managed, orphanRemoval deletes a step's row once the step leaves this
	 * list; cascade ALL also persists and removes steps along with the test case.
	 */
	@OneToMany(mappedBy = "testRunTestCase", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TestRunTestCaseStep> testRunTestCaseSteps = new ArrayList<>();

	/**
	 * Uses the caller's list itself as the managed collection and points every step at this
	 * instance; a null list throws NullPointerException in the loop. Later calls to
	 * setTestRunTestCaseSteps clear and refill that same list object, so the caller sees those
	 * changes.
	 */
	public TestRunTestCase(Topic testRun, Topic testCase, TestResultStatus overallStatus, int executionTime, int order, User executedBy,
			List<TestRunTestCaseStep> testRunTestCaseSteps, boolean isExecutedByJenkins, String overallActualResult, User assignee) {
		this.testRun = testRun;
		this.testCase = testCase;
		this.overallStatus = overallStatus;
		this.executedBy = executedBy;
		this.executionTime = executionTime;
		this.order = order;
		this.isExecutedByJenkins = isExecutedByJenkins;
		this.testRunTestCaseSteps = testRunTestCaseSteps;
		for (TestRunTestCaseStep testRunTestCaseStep : testRunTestCaseSteps) {
			testRunTestCaseStep.setTestRunTestCase(this);
		}
		this.assignee = assignee;
		this.overallActualResult = overallActualResult;
	}
	
	/**
	 * Same as the full constructor, but assignee stays null.
	 */
	public TestRunTestCase(Topic testRun, Topic testCase, TestResultStatus overallStatus, int executionTime, int order, User executedBy,
			List<TestRunTestCaseStep> testRunTestCaseSteps, boolean isExecutedByJenkins, String overallActualResult) {
		this.testRun = testRun;
		this.testCase = testCase;
		this.overallStatus = overallStatus;
		this.executedBy = executedBy;
		this.executionTime = executionTime;
		this.order = order;
		this.isExecutedByJenkins = isExecutedByJenkins;
		this.testRunTestCaseSteps = testRunTestCaseSteps;
		for (TestRunTestCaseStep testRunTestCaseStep : testRunTestCaseSteps) {
			testRunTestCaseStep.setTestRunTestCase(this);
		}
		this.overallActualResult = overallActualResult;
	}

	public boolean isExecutedByJenkins() {
		return isExecutedByJenkins;
	}

	public void setExecutedByJenkins(boolean isExecutedByJenkins) {
		this.isExecutedByJenkins = isExecutedByJenkins;
	}

	public User getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(User executedBy) {
		this.executedBy = executedBy;
	}

	public List<TestRunTestCaseStep> getTestRunTestCaseSteps() {
		return testRunTestCaseSteps;
	}

	/**
	 * Keeps the existing list instance and replaces its contents, so orphanRemoval can delete the
	 * steps dropped from it. Passing the same list is skipped, because clearing it first would
	 * empty it before addAll; passing null just clears it. New steps are not pointed back at this
	 * test case here, so set each step's testRunTestCase before saving.
	 */
	public void setTestRunTestCaseSteps(List<TestRunTestCaseStep> testRunTestCaseSteps) {
		if (this.testRunTestCaseSteps != testRunTestCaseSteps) {
			this.testRunTestCaseSteps.clear();
			if (testRunTestCaseSteps != null) {
				this.testRunTestCaseSteps.addAll(testRunTestCaseSteps);
			}
		}
	}

	public String getOverallActualResult() {
		return overallActualResult;
	}

	public void setOverallActualResult(String overallActualResult) {
		this.overallActualResult = overallActualResult;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(int executionTime) {
		this.executionTime = executionTime;
	}

	public User getAssignee() {
		return assignee;
	}

	public void setAssignee(User assignee) {
		this.assignee = assignee;
	}

	public Topic getTestRun() {
		return testRun;
	}

	public void setTestRun(Topic testRun) {
		this.testRun = testRun;
	}

	public Topic getTestCase() {
		return testCase;
	}

	public void setTestCase(Topic testCase) {
		this.testCase = testCase;
	}

	public TestResultStatus getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(TestResultStatus overallStatus) {
		this.overallStatus = overallStatus;
	}
	
	

}
