/*
 * Holds one test case within a test run: its id, order, overall status and actual result,
 * execution time, script type and list of steps. Two constructors fill different sets of fields,
 * and the setters overwrite single fields. The READ_ONLY access modes only mark properties as
 * read-only in the generated API documentation.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCaseData", description = "Test Run Test Case Data Model")
public class TestRunTestCaseData 
{
	@ApiModelProperty(position = 1,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;
	
	/**
	 * Order is a primitive int, so an instance built with the no-argument constructor reports 0
	 * here rather than null.
	 */
	@ApiModelProperty(position = 2,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "order ;  READ_ONLY", example = "order  ;  READ_ONLY")
	int order;

	@ApiModelProperty(position = 3,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "overallStatusId ;  READ_ONLY", example = "overallStatusId  ;  READ_ONLY")
	String overallStatusId;
	
	/**
	 * Unlike order, executionTime is an Integer, so it reads as null when it was never set.
	 */
	@ApiModelProperty(position = 4,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "executionTime ;  READ_ONLY", example = "executionTime  ;  READ_ONLY")
	Integer executionTime;
	
	/**
	 * The script type is free text. The example lists GHERKIN, PLAIN_TEXT and STEP_BY_STEP, but
	 * nothing here limits it to those values.
	 */
	@ApiModelProperty(position = 5,value = "type", example = "type: GHERKIN, PLAIN_TEXT, STEP_BY_STEP")
	String scriptType;
	
	@ApiModelProperty(position = 6,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "executionTime ;  READ_ONLY", example = "executionTime  ;  READ_ONLY")
	List<TestRunTestCaseStepData> steps;
	
	@ApiModelProperty(position = 7,value = "overallActualResult", example = "overallActualResult")
	String overallActualResult;
	
	public TestRunTestCaseData() {}
	
	public String getOverallActualResult() {
		return overallActualResult;
	}

	public void setOverallActualResult(String overallActualResult) {
		this.overallActualResult = overallActualResult;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScriptType() {
		return scriptType;
	}

	/**
	 * The parameter order differs from the field order: overallActualResult comes before
	 * executionTime. Their types differ, so swapping the two arguments does not compile.
	 */
	public TestRunTestCaseData(String id, int order, String overallStatusId, String overallActualResult, Integer executionTime, String scriptType ,List<TestRunTestCaseStepData> steps) {
		this.id = id;
		this.order = order;
		this.overallStatusId = overallStatusId;
		this.executionTime = executionTime;
		this.scriptType = scriptType;
		this.overallActualResult = overallActualResult;
		this.steps = steps;
	}

	/**
	 * This constructor sets neither scriptType nor steps, so both stay null until their setters
	 * are called.
	 */
	public TestRunTestCaseData(String id, int order, String overallStatusId, String overallActualResult, Integer executionTime) {
		this.id = id;
		this.order = order;
		this.overallStatusId = overallStatusId;
		this.overallActualResult = overallActualResult;
		this.executionTime = executionTime;
	}
	
	

	public List<TestRunTestCaseStepData> getSteps() {
		return steps;
	}

	public void setSteps(List<TestRunTestCaseStepData> steps) {
		this.steps = steps;
	}

	public Integer getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(Integer executionTime) {
		this.executionTime = executionTime;
	}

	public String getOverallStatusId() {
		return overallStatusId;
	}

	public void setOverallStatusId(String overallStatusId) {
		this.overallStatusId = overallStatusId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	
}
