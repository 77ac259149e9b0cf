/*
 * Pairs a list of build detail records with a total count, as a plain bean.
 */
package com.ralvetro.qacoverage.rest.test.run.jenkins.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class TestRunJenkinsBuildDetailsDataList {

    /**
     * The total is stored on its own and never derived from the list size, so the two need not
     * match.
     */
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    /**
     * Starts as an empty ArrayList, so the no-arg constructor yields an empty list rather than
     * null. The constructor and setter store whatever list they are given.
     */
    @ApiModelProperty(position = 2, value = "testRunJenkinsBuilds", example = "testRunJenkinsBuilds")
    List<TestRunJenkinsBuildDetailsData> testRunJenkinsBuilds = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TestRunJenkinsBuildDetailsData> getTestRunJenkinsBuilds() {
        return testRunJenkinsBuilds;
    }

    public void setTestRunJenkinsBuilds(List<TestRunJenkinsBuildDetailsData> testRunJenkinsBuilds) {
        this.testRunJenkinsBuilds = testRunJenkinsBuilds;
    }

    public TestRunJenkinsBuildDetailsDataList(int total, List<TestRunJenkinsBuildDetailsData> testRunJenkinsBuilds) {
        this.total = total;
        this.testRunJenkinsBuilds = testRunJenkinsBuilds;
    }

    public TestRunJenkinsBuildDetailsDataList() {
    }
}
