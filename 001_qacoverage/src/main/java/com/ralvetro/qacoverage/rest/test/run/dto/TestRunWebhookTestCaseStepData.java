/*
 * Holds one step of a test case as four strings: a step number, its script, its data and its
 * expected result. Three constructors fill different subsets of these and leave the rest null.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

public class TestRunWebhookTestCaseStepData {

	/**
	 * The step number is text, so a value like "1" is stored as given and never parsed here.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseStepNb", example = "1")
	String testCaseStepNb;

	/**
	 * All four fields use position 1, so position does not decide their order in the generated
	 * documentation. Each is marked read-only there even though setters exist.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseStepScript", example = "BDD")
	String testCaseStepScript;

	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseStepData", example = "Data")
	String testCaseStepData;
	
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseStepExpectedResult", example = "testCaseStepExpectedResult")
	String testCaseStepExpectedResult;

	public String getTestCaseStepNb() {
		return testCaseStepNb;
	}

	public void setTestCaseStepNb(String testCaseStepNb) {
		this.testCaseStepNb = testCaseStepNb;
	}

	public String getTestCaseStepScript() {
		return testCaseStepScript;
	}

	public void setTestCaseStepScript(String testCaseStepScript) {
		this.testCaseStepScript = testCaseStepScript;
	}

	public String getTestCaseStepData() {
		return testCaseStepData;
	}

	public void setTestCaseStepData(String testCaseStepData) {
		this.testCaseStepData = testCaseStepData;
	}

	public String getTestCaseStepExpectedResult() {
		return testCaseStepExpectedResult;
	}

	public void setTestCaseStepExpectedResult(String testCaseStepExpectedResult) {
		this.testCaseStepExpectedResult = testCaseStepExpectedResult;
	}

	public TestRunWebhookTestCaseStepData(String testCaseStepNb, String testCaseStepScript, String testCaseStepData,
			String testCaseStepExpectedResult) {
		this.testCaseStepNb = testCaseStepNb;
		this.testCaseStepScript = testCaseStepScript;
		this.testCaseStepData = testCaseStepData;
		this.testCaseStepExpectedResult = testCaseStepExpectedResult;
	}

	/**
	 * Sets only the number and script; testCaseStepData and testCaseStepExpectedResult stay null.
	 */
	public TestRunWebhookTestCaseStepData(String testCaseStepNb, String testCaseStepScript) {
		this.testCaseStepNb = testCaseStepNb;
		this.testCaseStepScript = testCaseStepScript;
	}

	/**
	 * The third argument is the expected result, not the data: for ("2", "Given x", "ok") the step
	 * data stays null and the expected result becomes "ok".
	 */
	public TestRunWebhookTestCaseStepData(String testCaseStepNb, String testCaseStepScript,
			String testCaseStepExpectedResult) {
		this.testCaseStepNb = testCaseStepNb;
		this.testCaseStepScript = testCaseStepScript;
		this.testCaseStepExpectedResult = testCaseStepExpectedResult;
	}
	
	
	public TestRunWebhookTestCaseStepData() {
		super();
	}
}
