/*
 * Reports what happened to one step of a test case: the step number, an update status and an error
 * message, all plain strings. It is the innermost level of the response, held in
 * TestRunWebhookResponseTestCase's step list.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "testCaseStepNb", "updateStatus", "errorMessage" })
public class TestRunWebhookResponseTestCaseStep implements Serializable {
	private String testCaseStepNb;
	private String updateStatus;
	private String errorMessage;
	

	

	// The step number is kept as text, matching the string step number in the incoming step
	// object.
	public TestRunWebhookResponseTestCaseStep(String testCaseStepNb, String updateStatus,
			String errorMessage) {
		super();
		this.testCaseStepNb = testCaseStepNb;
		this.updateStatus = updateStatus;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "TestRunWebhookResponseTestCaseStep [testCaseStepNb=" + testCaseStepNb + ", updateStatus="
				+ updateStatus + ", errorMessage=" + errorMessage + "]";
	}

	public String getTestCaseStepNb() {
		return testCaseStepNb;
	}

	public void setTestCaseStepNb(String testCaseStepNb) {
		this.testCaseStepNb = testCaseStepNb;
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

	// Lets Jackson and bean tools build an empty step before filling it through the setters.
	public TestRunWebhookResponseTestCaseStep() {
		super();
	}
	
	


}
