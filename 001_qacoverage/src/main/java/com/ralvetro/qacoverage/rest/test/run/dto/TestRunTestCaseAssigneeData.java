/*
 * Pairs one assignee id with a list of test run test case ids, in a holder whose setters overwrite
 * fields without checks.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TestRunTestCaseAssigneeData 
{
	@ApiModelProperty(position = 1,value = "UUID", example = "UUID")
	String assigneeId;
	
	@ApiModelProperty(position = 1,value = "UUID list", example = "UUID list")
	List<String> trTcIds;
	
	/**
	 * This constructor leaves trTcIds null until setTrTcIds is called.
	 */
	public TestRunTestCaseAssigneeData(String assigneeId) {
		this.assigneeId = assigneeId;
	}
	
	public List<String> getTrTcIds() {
		return trTcIds;
	}

	public void setTrTcIds(List<String> trTcIds) {
		this.trTcIds = trTcIds;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(String assigneeId) {
		this.assigneeId = assigneeId;
	}

	public TestRunTestCaseAssigneeData() {}
}
