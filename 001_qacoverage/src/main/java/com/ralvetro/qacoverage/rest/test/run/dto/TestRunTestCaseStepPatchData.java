/*
 * Holds a partial update for a test run test case step: an overall status id and an actual result
 * text, both strings with getters, setters and two constructors.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TestRunTestCaseStepPatchData", description = "Test Run Test Case Step Patch Data Model")
public class TestRunTestCaseStepPatchData {

    @ApiModelProperty(position = 1, value = "overallStatusId ", example = "overallStatusId ")
    String overallStatusId;

    @ApiModelProperty(position = 2, value = "actualResult ", example = "actualResult ")
    String actualResult;

    public String getOverallStatusId() {
        return overallStatusId;
    }

    public void setOverallStatusId(String overallStatusId) {
        this.overallStatusId = overallStatusId;
    }

    /**
     * Takes the status id first, then the result text; both are strings, so the compiler does not
     * catch them being swapped.
     */
    public TestRunTestCaseStepPatchData(String overallStatusId, String actualResult) {
        this.overallStatusId = overallStatusId;
        this.actualResult = actualResult;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    /**
     * Both fields start null until set, so a consumer must tell a missing value apart from an
     * empty string.
     */
    public TestRunTestCaseStepPatchData() {
    }

}
