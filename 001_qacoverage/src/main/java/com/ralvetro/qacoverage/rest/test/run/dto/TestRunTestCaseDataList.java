/*
 * Wraps a list of test run test case items together with a total count, through plain getters and
 * setters for both.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCaseDataList", description = "Test Run Test Casees List Data Model")
public class TestRunTestCaseDataList 
{
	/**
	 * The total is stored as given and is not computed from the list. Nothing here keeps it equal
	 * to the list's size, so the two can differ.
	 */
	@ApiModelProperty(position = 1,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "total", example = "total  ;  READ_ONLY")
	int total;

	@ApiModelProperty(position = 2,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "testRunTestCaseDatas ;  READ_ONLY", example = "testRunTestCaseDatas  ;  READ_ONLY")
	List<TestRunTestCaseDataListItem> testRunTestCaseDatas;
		
	public List<TestRunTestCaseDataListItem> getTestRunTestCaseDatas() {
		return testRunTestCaseDatas;
	}

	public void setTestRunTestCaseDatas(List<TestRunTestCaseDataListItem> testRunTestCaseDatas) {
		this.testRunTestCaseDatas = testRunTestCaseDatas;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public TestRunTestCaseDataList(int total, List<TestRunTestCaseDataListItem> testRunTestCaseDatas) {
		this.total = total;
		this.testRunTestCaseDatas = testRunTestCaseDatas;
	}
	
	/**
	 * The no-argument constructor leaves total at 0 and the list null.
	 */
	public TestRunTestCaseDataList() {}
}
