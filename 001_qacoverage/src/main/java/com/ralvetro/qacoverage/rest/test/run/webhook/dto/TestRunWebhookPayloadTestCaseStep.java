/*
 * Holds one step of a test case in an incoming report: the step number, its result and an optional
 * actual result text. All three are strings, so the step number is kept as text rather than parsed
 * as a number, and the listed property order only governs output.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "testCaseStepNb", "testCaseStepResult", "testCaseStepActualResult" })
public class TestRunWebhookPayloadTestCaseStep implements Serializable {
	@ApiModelProperty(position = 1, required = true, value = "testCaseStepNb ", example = "1")
	String testCaseStepNb;
	
	// Like the test case result, the step result is an unchecked string; PASS, FAIL and PENDING
	// are only the documented examples.
	@ApiModelProperty(position = 2, required = true, value = "testCaseStepResult ", example = "PASS || FAIL || PENDING ")
	String testCaseStepResult;
	
	@ApiModelProperty(position = 3, required = false, value = "testCaseStepActualResult ", example = "Actual result ")
	String testCaseStepActualResult;

	@Override
	public String toString() {
		// Nulls print as null, so an absent actual result shows as testCaseStepActualResult=null.
		return "TestRunWebhookWebhookPayloadTestCaseStep [testCaseStepNb=" + testCaseStepNb + ", testCaseStepResult="
				+ testCaseStepResult + ", testCaseStepActualResult=" + testCaseStepActualResult + "]";
	}

	public String getTestCaseStepNb() {
		return testCaseStepNb;
	}

	public void setTestCaseStepNb(String testCaseStepNb) {
		this.testCaseStepNb = testCaseStepNb;
	}

	public String getTestCaseStepResult() {
		return testCaseStepResult;
	}

	public void setTestCaseStepResult(String testCaseStepResult) {
		this.testCaseStepResult = testCaseStepResult;
	}

	public String getTestCaseStepActualResult() {
		return testCaseStepActualResult;
	}

	public void setTestCaseStepActualResult(String testCaseStepActualResult) {
		this.testCaseStepActualResult = testCaseStepActualResult;
	}

}
