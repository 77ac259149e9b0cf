/*
 * Carries the changes to apply to test run test cases: a status, an execution time, an actual
 * result, assignee ids, and the ids of the test run test cases the change targets. Every field is
 * an object type, so a field that was not supplied stays null.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCasePatchData", description = "Test Run Test Case Patch Data Model")
public class TestRunTestCasePatchData 
{
	@ApiModelProperty(position = 1,value = "overallStatusId", example = "overallStatusId ")
	String overallStatusId;
	
	@ApiModelProperty(position = 2,value = "executionTime", example = "executionTime ")
	Integer executionTime;
	
	@ApiModelProperty(position = 3,value = "overallActualResult", example = "overallActualResult")
	String overallActualResult;
	
	@ApiModelProperty(position = 4,value = "UUID list ", example = "UUID list")
	List<String> assigneeIds;
	
	@ApiModelProperty(position = 1,value = "UUID list", example = "UUID list")
	List<String> trTcIds;
	
	public String getOverallStatusId() {
		return overallStatusId;
	}

	public List<String> getTrTcIds() {
		return trTcIds;
	}

	public void setTrTcIds(List<String> trTcIds) {
		this.trTcIds = trTcIds;
	}

	public void setOverallStatusId(String overallStatusId) {
		this.overallStatusId = overallStatusId;
	}

	public Integer getExecutionTime() {
		return executionTime;
	}

	/**
	 * executionTime has an int setter and an Integer setter. An int argument selects this one, and
	 * only the Integer setter can store null.
	 */
	public void setExecutionTime(int executionTime) {
		this.executionTime = executionTime;
	}

	public String getOverallActualResult() {
		return overallActualResult;
	}

	public void setOverallActualResult(String overallActualResult) {
		this.overallActualResult = overallActualResult;
	}

	public List<String> getAssigneeIds() {
		return assigneeIds;
	}

	public void setAssigneeIds(List<String> assigneeIds) {
		this.assigneeIds = assigneeIds;
	}

	public void setExecutionTime(Integer executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * This constructor boxes executionTime, so the field cannot be left null here. The other three
	 * fields stay null.
	 */
	public TestRunTestCasePatchData(String overallStatusId, int executionTime) {
		this.overallStatusId = overallStatusId;
		this.executionTime = executionTime;
	}
	
	public TestRunTestCasePatchData() {}
}
