/*
 * Holds a test run id, test case ids and a file as three private Strings reached only through
 * getters and setters. No constructor is declared, so only the default one exists.
 */
package com.ralvetro.qacoverage.rest.test.run.jenkins.dto;

import io.swagger.annotations.ApiModelProperty;

public class TestRunJenkinsWebhookPayload {
    @ApiModelProperty(position = 1, value = "UUID ", example = "UUID ")
    private String testRunId;
    /**
     * All test case ids share one String. This class does not split or parse it, so the separator
     * format is set by whichever code reads it.
     */
    @ApiModelProperty(position = 2, value = "testCaseIds ", example = "testCaseIds ")
    private String testCaseIds;

    @ApiModelProperty(position = 3, value = "file ", example = "file ")
    private String file;


    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    public String getTestCaseIds() {
        return testCaseIds;
    }

    public void setTestCaseIds(String testCaseIds) {
        this.testCaseIds = testCaseIds;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
