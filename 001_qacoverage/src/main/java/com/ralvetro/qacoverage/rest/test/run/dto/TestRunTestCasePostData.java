/*
 * Carries a request body of three lists of string ids: test cases to add to a test run, test cases
 * to remove, and assignees. The class only holds these lists and does no checking or merging.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCasePostData", description = "Test Run Test Case Post Data Data Model")
public class TestRunTestCasePostData {
    /**
     * Positions 1 to 3 set the order in which these lists appear in the generated API model
     * documentation.
     */
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> testCaseIdsToAdd;

    @ApiModelProperty(position = 2, value = "UUID list ", example = "UUID list")
    List<String> testCaseIdsToRemove;
    @ApiModelProperty(position = 3, value = "UUID list ", example = "UUID list")
    List<String> assigneeIds;

    /**
     * Stores each list as passed, so later changes to a caller's list show through the getters.
     */
    public TestRunTestCasePostData(List<String> testCaseIdsToAdd, List<String> testCaseIdsToRemove, List<String> assigneeIds) {
        this.testCaseIdsToAdd = testCaseIdsToAdd;
        this.testCaseIdsToRemove = testCaseIdsToRemove;
        this.assigneeIds = assigneeIds;
    }

    public List<String> getAssigneeIds() {
        return assigneeIds;
    }

    public void setAssigneeIds(List<String> assigneeIds) {
        this.assigneeIds = assigneeIds;
    }

    /**
     * Leaves all three lists null, so readers must handle null as well as empty lists until the
     * setters run.
     */
    public TestRunTestCasePostData() {
    }

    public List<String> getTestCaseIdsToAdd() {
        return testCaseIdsToAdd;
    }

    public void setTestCaseIdsToAdd(List<String> testCaseIdsToAdd) {
        this.testCaseIdsToAdd = testCaseIdsToAdd;
    }

    public List<String> getTestCaseIdsToRemove() {
        return testCaseIdsToRemove;
    }

    public void setTestCaseIdsToRemove(List<String> testCaseIdsToRemove) {
        this.testCaseIdsToRemove = testCaseIdsToRemove;
    }
}
