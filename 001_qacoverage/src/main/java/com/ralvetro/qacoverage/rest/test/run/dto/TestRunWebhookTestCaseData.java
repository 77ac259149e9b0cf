/*
 * Pairs a test case id with its list of webhook step records. The class has no @ApiModel
 * annotation, so only the field-level annotations describe it.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class TestRunWebhookTestCaseData {

	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseId", example = "UI-TC1")
	String testCaseId;

	/**
	 * Starts as an empty ArrayList, so a no-argument instance returns an empty list, not null. The
	 * setter and the two-argument constructor replace it with whatever is passed, null included.
	 */
	@ApiModelProperty(position = 4, value = "scriptSteps", example = "scriptSteps ")
	List<TestRunWebhookTestCaseStepData> testCaseSteps = new ArrayList<TestRunWebhookTestCaseStepData>();

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	public List<TestRunWebhookTestCaseStepData> getTestCaseSteps() {
		return testCaseSteps;
	}

	public void setTestCaseSteps(List<TestRunWebhookTestCaseStepData> testCaseSteps) {
		this.testCaseSteps = testCaseSteps;
	}

	
	
	public TestRunWebhookTestCaseData(String testCaseId,
			List<TestRunWebhookTestCaseStepData> testCaseSteps) {
		this.testCaseId = testCaseId;
		this.testCaseSteps = testCaseSteps;
	}

	public TestRunWebhookTestCaseData() {
		super();
	}
}
