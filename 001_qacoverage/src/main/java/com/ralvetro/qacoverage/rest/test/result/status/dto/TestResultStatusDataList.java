/*
 * Wraps a list of test result statuses with a total count for list responses. total is set
 * separately from the list, and nothing here ties it to testResultStatuses.size(), so the two can
 * differ.
 */
package com.ralvetro.qacoverage.rest.test.result.status.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestResultStatusDataList", description = " Test Result Status List  Data Model")
public class TestResultStatusDataList {

    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    @ApiModelProperty(position = 2, value = "testResultStatuses", example = "testResultStatuses")
    List<TestResultStatusData> testResultStatuses;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TestResultStatusData> getTestResultStatuses() {
        return testResultStatuses;
    }

    public void setTestResultStatuses(List<TestResultStatusData> testResultStatuses) {
        this.testResultStatuses = testResultStatuses;
    }

    /**
     * Stores the count and the list reference exactly as passed; a null list stays null.
     */
    public TestResultStatusDataList(int total, List<TestResultStatusData> testResultStatuses) {
        super();
        this.total = total;
        this.testResultStatuses = testResultStatuses;
    }

    /**
     * Leaves total at 0 and the list null until the setters fill them.
     */
    public TestResultStatusDataList() {
        super();
    }

}
