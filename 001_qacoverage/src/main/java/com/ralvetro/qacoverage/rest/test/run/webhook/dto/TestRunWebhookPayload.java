/*
 * Carries an incoming test run report: a project id, a test run id and a list of
 * TestRunWebhookPayloadTestCase entries, each holding its own steps. Jackson fills and writes it
 * through the getters and setters, and the Swagger annotations describe the fields in the API
 * docs.
 */
package com.ralvetro.qacoverage.rest.test.run.webhook.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Fixes the JSON field order when Jackson writes this object; input may list fields in any order.
 */
@JsonPropertyOrder({ "projectId", "testRunId", "testCases" })
public class TestRunWebhookPayload implements Serializable {
	@ApiModelProperty(position = 1, required = true, value = "projectId ", example = "UAC  ")
	String projectId; 
	
	@ApiModelProperty(position = 2, required = true, value = "testRunId ", example = "UAC-TR1 ")
	String testRunId;
	
	@ApiModelProperty(position = 3, required = true, value = "testCases ", example = "List of test cases ")
	List<TestRunWebhookPayloadTestCase> testCases;

	public String getTestRunId() {
		return testRunId;
	}

	@Override
	public String toString() {
		// The nested list prints through each test case's own toString, and null fields print as
		// null.
		return "TestRunWebhookWebhookPayloadTestRun [projectId=" + projectId + ", testRunId=" + testRunId
				+ ", testCases=" + testCases + "]";
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	public List<TestRunWebhookPayloadTestCase> getTestCases() {
		return testCases;
	}

	public void setTestCases(List<TestRunWebhookPayloadTestCase> testCases) {
		this.testCases = testCases;
	}

}
