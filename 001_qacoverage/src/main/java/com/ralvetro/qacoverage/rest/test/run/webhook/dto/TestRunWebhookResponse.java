/*
 * Reply to a test run report: it echoes the project and run ids and carries an overall error
 * message and a list of per-test-case outcomes whose steps nest one level further down. Four
 * constructors let callers fill only what they know; any field a constructor skips stays null.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "projectId", "testRunId", "errorMessage", "testCases" })
public class TestRunWebhookResponse implements Serializable{
	private String projectId; 
	private String testRunId;
	private String errorMessage;
	private List<TestRunWebhookResponseTestCase> testCases;
	
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getTestRunId() {
		return testRunId;
	}
	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public List<TestRunWebhookResponseTestCase> getTestCases() {
		return testCases;
	}
	public void setTestCases(List<TestRunWebhookResponseTestCase> testCases) {
		this.testCases = testCases;
	}
	// Full form, for when per-test-case results exist; the list reference is stored as passed, not
	// copied.
	public TestRunWebhookResponse(String projectId, String testRunId, String errorMessage,
			List<TestRunWebhookResponseTestCase> testCases) {
		super();
		this.projectId = projectId;
		this.testRunId = testRunId;
		this.errorMessage = errorMessage;
		this.testCases = testCases;
	} 
	
	// Leaves testRunId and testCases null, keeping only the project id and the error message.
	public TestRunWebhookResponse(String projectId, String errorMessage) {
		super();
		this.projectId = projectId;
		this.errorMessage = errorMessage;
	} 
	
	// Leaves testCases null, so no per-test-case outcomes are attached.
	public TestRunWebhookResponse(String projectId, String testRunId, String errorMessage) {
		super();
		this.projectId = projectId;
		this.testRunId = testRunId;
		this.errorMessage = errorMessage;
	} 
	// The no-argument form lets Jackson and other bean tools create an empty instance before
	// calling setters.
	public TestRunWebhookResponse() {
		super();
	}
	@Override
	public String toString() {
		return "TestRunWebhookResponse [projectId=" + projectId + ", testRunId=" + testRunId + ", errorMessage="
				+ errorMessage + ", testCases=" + testCases + "]";
	} 
	
	
}
