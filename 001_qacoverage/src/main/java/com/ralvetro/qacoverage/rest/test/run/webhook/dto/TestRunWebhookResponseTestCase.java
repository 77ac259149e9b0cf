/*
 * Reports what happened to one test case of a test run report: its id, an update status string, an
 * error message and a list of per-step outcomes. Its fields parallel
 * TestRunWebhookPayloadTestCase, with result and comment replaced by status and error text, and it
 * sits in TestRunWebhookResponse's testCases list.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "testCaseId", "updateStatus", "errorMessage", "testCaseSteps" })
public class TestRunWebhookResponseTestCase implements Serializable {
	private String testCaseId;
	private String updateStatus;
	private String errorMessage;
	private List<TestRunWebhookResponseTestCaseStep> testCaseSteps;

	// Stores the step list reference as given; passing null leaves the steps null in the output.
	public TestRunWebhookResponseTestCase(String testCaseId, String updateStatus, String errorMessage,
			List<TestRunWebhookResponseTestCaseStep> testCaseSteps) {
		super();
		this.testCaseId = testCaseId;
		this.updateStatus = updateStatus;
		this.errorMessage = errorMessage;
		this.testCaseSteps = testCaseSteps;
	}

	@Override
	public String toString() {
		return "TestRunWebhookResponseTestCase [testCaseId=" + testCaseId + ", updateStatus=" + updateStatus
				+ ", errorMessage=" + errorMessage + ", testCaseSteps=" + testCaseSteps + "]";
	}

	// Empty constructor for Jackson and bean tools; every field starts null until its setter runs.
	public TestRunWebhookResponseTestCase() {
		super();
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	public String getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public List<TestRunWebhookResponseTestCaseStep> getTestCaseSteps() {
		return testCaseSteps;
	}

	public void setTestCaseSteps(List<TestRunWebhookResponseTestCaseStep> testCaseSteps) {
		this.testCaseSteps = testCaseSteps;
	}

}
