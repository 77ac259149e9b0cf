/*
 * Response wrapper for one page of test-case executions: total is the count of all executions for
 * the test case, and testRunTestCaseDatas holds only the rows of the requested page, so total can
 * exceed the list size.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCaseDataList", description = "Test Run Test Casees List Data Model")
public class TestCaseExecutionDataList {
    /**
     * Set from a separate count query, so it does not depend on the page size.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "total", example = "total  ;  READ_ONLY")
    int total;
    /**
     * Can be empty when the requested page lies past the last execution, while total still shows
     * how many exist.
     */
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testRunTestCaseDatas ;  READ_ONLY", example = "testRunTestCaseDatas  ;  READ_ONLY")
    List<TestCaseExecutionData> testRunTestCaseDatas;
    
    public TestCaseExecutionDataList(int total, List<TestCaseExecutionData> testRunTestCaseDatas) {
        this.total = total;
        this.testRunTestCaseDatas = testRunTestCaseDatas;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TestCaseExecutionData> getTestRunTestCaseDatas() {
        return testRunTestCaseDatas;
    }

    public void setTestRunTestCaseDatas(List<TestCaseExecutionData> testRunTestCaseDatas) {
        this.testRunTestCaseDatas = testRunTestCaseDatas;
    }    

    public TestCaseExecutionDataList() {
    }

}
