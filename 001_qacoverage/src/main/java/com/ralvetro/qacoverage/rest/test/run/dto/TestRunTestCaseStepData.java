/*
 * Describes one step's result within a test run test case: its own id, the step it refers to, a
 * status id, the actual result text, a count of linked tickets and an execution time. All of these
 * are held as plain values with getters and setters.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TestRunTestCaseStepData", description = "Test Run Test Case Step Data Model")
public class TestRunTestCaseStepData {

    @ApiModelProperty(position = 1, value = "UUID", example = "UUID ")
    String id;

    @ApiModelProperty(position = 2, value = "stepStatusId", example = "stepStatusId ")
    String stepStatusId;

    @ApiModelProperty(position = 3, value = "actualResult", example = "actualResult ")
    String actualResult;

    /**
     * The read-only note appears only in the documentation text, and setStepId can still change
     * the value.
     */
    @ApiModelProperty(position = 4, value = "UUID; READ ONLY", example = "UUID ; READ ONLY")
    String stepId;
    /**
     * A primitive int, so it reads 0 rather than null when never set.
     */
    @ApiModelProperty(position = 5, value = "linkedTicketsNb", example = "linkedTicketsNb")
    int linkedTicketsNb;
    /**
     * Kept as a string, so no date format is parsed or checked here.
     */
    @ApiModelProperty(position = 6, value = "executedAt", example = "executedAt")
    String executedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExecutedAt() {
        return executedAt;
    }

    public void setExecutedAt(String executedAt) {
        this.executedAt = executedAt;
    }

    public String getStepId() {
        return stepId;
    }

    public int getLinkedTicketsNb() {
        return linkedTicketsNb;
    }

    public void setLinkedTicketsNb(int linkedTicketsNb) {
        this.linkedTicketsNb = linkedTicketsNb;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    /**
     * Arguments follow field order, with id first and stepId fourth, so swapping those two strings
     * still compiles.
     */
    public TestRunTestCaseStepData(String id, String stepStatusId, String actualResult, String stepId , int linkedTicketsNb , String executedAt) {
        this.id = id;
        this.stepStatusId = stepStatusId;
        this.actualResult = actualResult;
        this.stepId = stepId;
        this.linkedTicketsNb = linkedTicketsNb;
        this.executedAt = executedAt;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    public String getStepStatusId() {
        return stepStatusId;
    }

    public void setStepStatusId(String stepStatusId) {
        this.stepStatusId = stepStatusId;
    }

    /**
     * Leaves every string null and linkedTicketsNb at 0.
     */
    public TestRunTestCaseStepData() {
    }

}
