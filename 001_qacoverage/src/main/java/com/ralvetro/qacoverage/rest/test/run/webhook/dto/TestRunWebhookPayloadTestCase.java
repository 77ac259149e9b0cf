/*
 * Holds one test case of an incoming test run report: its id, a result string, an optional comment
 * and a list of step entries. It sits in TestRunWebhookPayload's testCases list and itself nests
 * TestRunWebhookPayloadTestCaseStep objects, so the JSON is three levels deep.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "testCaseId", "testCaseResult", "testCaseComment", "testCaseSteps" })
public class TestRunWebhookPayloadTestCase implements Serializable {
	@ApiModelProperty(position = 1, required = true, value = "testCaseId ", example = "UAC-TC1 ")
	String testCaseId;
	
	// The result is a free string; the example lists PASS, FAIL and PENDING, but nothing here
	// checks the value.
	@ApiModelProperty(position = 2, required = true, value = "testCaseResult ", example = "PASS || FAIL || PENDING ")
	String testCaseResult;
	
	// The required flags only drive the Swagger docs, so a missing comment, like any missing
	// field, is simply left null.
	@ApiModelProperty(position = 3, required = false, value = "testCaseComment ", example = "Any Comment ! ")
	String testCaseComment;
	
	@ApiModelProperty(position = 4, value = "UUID ", example = "UUID ")
	List<TestRunWebhookPayloadTestCaseStep> testCaseSteps;

	@Override
	public String toString() {
		// Steps print through their own toString, so the output nests the full step detail.
		return "TestRunWebhookWebhookPayloadTestCase [testCaseId=" + testCaseId + ", testCaseResult=" + testCaseResult
				+ ", testCaseComment=" + testCaseComment + ", testCaseSteps=" + testCaseSteps + "]";
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	public String getTestCaseResult() {
		return testCaseResult;
	}

	public void setTestCaseResult(String testCaseResult) {
		this.testCaseResult = testCaseResult;
	}

	public String getTestCaseComment() {
		return testCaseComment;
	}

	public void setTestCaseComment(String testCaseComment) {
		this.testCaseComment = testCaseComment;
	}

	public List<TestRunWebhookPayloadTestCaseStep> getTestCaseSteps() {
		return testCaseSteps;
	}

	public void setTestCaseSteps(List<TestRunWebhookPayloadTestCaseStep> testCaseSteps) {
		this.testCaseSteps = testCaseSteps;
	}

}
