/*
 * Holds the details of one build tied to a test run as a plain bean documented for Swagger:
 * connection, job, status, build URL, start and end times, per-test-case result statuses, report
 * parse errors and automation framework. Nothing here computes or checks a value. Each field is
 * set by a constructor or setter and read back unchanged. The constructors fill different subsets
 * of fields, and any field a constructor skips stays null until a setter fills it.
 */
package com.ralvetro.qacoverage.rest.test.run.jenkins.dto;

import com.ralvetro.qacoverage.rest.topic.dto.TopicTestResultStatusData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunJenkinsBuildDetailsData", description = "TestRunJenkinsBuildDetails Data Model")
public class TestRunJenkinsBuildDetailsData {

    /**
     * The fields have no access modifier, so classes in this same package can read and write them
     * directly, bypassing the setters.
     */
    @ApiModelProperty(position = 1, value = "testRunJenkinsConnectionId", example = "testRunJenkinsConnectionId")
    String testRunJenkinsConnectionId;

    @ApiModelProperty(position = 2, value = "jenkinsConnectionName", example = "jenkinsConnectionName")
    String jenkinsConnectionName;

    @ApiModelProperty(position = 3, value = "jenkinsJobName", example = "jenkinsJobName")
    String jenkinsJobName;

    @ApiModelProperty(position = 4, value = "jenkinsJobStatus", example = "jenkinsJobStatus")
    String jenkinsJobStatus;


    @ApiModelProperty(position = 5, value = "jenkinsBuildUrl", example = "jenkinsBuildUrl")
    String jenkinsBuildUrl;

    /**
     * Start and end times are kept as free-form Strings, and no format or ordering between them is
     * checked here.
     */
    @ApiModelProperty(position = 6, value = "jenkinsJobStartedAt", example = "jenkinsJobStartedAt")
    String jenkinsJobStartedAt;

    @ApiModelProperty(position = 7, value = "jenkinsJobEndedAt", example = "jenkinsJobEndedAt")
    String jenkinsJobEndedAt;

    /**
     * Holds one result status entry per test case. The list is stored by reference, so the caller
     * and this object share the same list.
     */
    @ApiModelProperty(position = 8, value = "jenkinsBuildTcStatuses", example = "jenkinsBuildTcStatuses")
    List<TopicTestResultStatusData> jenkinsBuildTcStatuses;

    /**
     * All parse errors are held in a single String rather than a list. It stays null unless a
     * constructor or setter sets it.
     */
    @ApiModelProperty(position = 9, value = "jenkinsBuildReportParseErrors", example = "jenkinsBuildReportParseErrors")
    String jenkinsBuildReportParseErrors;

    @ApiModelProperty(position = 10, value = "testRunJenkinsAutomationFramework", example = "testRunJenkinsAutomationFramework")
    String testRunJenkinsAutomationFramework;

    /**
     * Builds an empty object with every field null, to be filled through the setters.
     */
    public TestRunJenkinsBuildDetailsData() {
    }

    public String getTestRunJenkinsConnectionId() {
        return testRunJenkinsConnectionId;
    }

    public void setTestRunJenkinsConnectionId(String testRunJenkinsConnectionId) {
        this.testRunJenkinsConnectionId = testRunJenkinsConnectionId;
    }

    public String getJenkinsConnectionName() {
        return jenkinsConnectionName;
    }

    public void setJenkinsConnectionName(String jenkinsConnectionName) {
        this.jenkinsConnectionName = jenkinsConnectionName;
    }

    public String getJenkinsJobName() {
        return jenkinsJobName;
    }

    public void setJenkinsJobName(String jenkinsJobName) {
        this.jenkinsJobName = jenkinsJobName;
    }

    public String getJenkinsJobStatus() {
        return jenkinsJobStatus;
    }

    public void setJenkinsJobStatus(String jenkinsJobStatus) {
        this.jenkinsJobStatus = jenkinsJobStatus;
    }

    public String getJenkinsBuildUrl() {
        return jenkinsBuildUrl;
    }

    public void setJenkinsBuildUrl(String jenkinsBuildUrl) {
        this.jenkinsBuildUrl = jenkinsBuildUrl;
    }

    public String getJenkinsJobStartedAt() {
        return jenkinsJobStartedAt;
    }

    public void setJenkinsJobStartedAt(String jenkinsJobStartedAt) {
        this.jenkinsJobStartedAt = jenkinsJobStartedAt;
    }

    public String getJenkinsJobEndedAt() {
        return jenkinsJobEndedAt;
    }

    public void setJenkinsJobEndedAt(String jenkinsJobEndedAt) {
        this.jenkinsJobEndedAt = jenkinsJobEndedAt;
    }

    public List<TopicTestResultStatusData> getJenkinsBuildTcStatuses() {
        return jenkinsBuildTcStatuses;
    }

    public void setJenkinsBuildTcStatuses(List<TopicTestResultStatusData> jenkinsBuildTcStatuses) {
        this.jenkinsBuildTcStatuses = jenkinsBuildTcStatuses;
    }

    public String getJenkinsBuildReportParseErrors() {
        return jenkinsBuildReportParseErrors;
    }

    public void setJenkinsBuildReportParseErrors(String jenkinsBuildReportParseErrors) {
        this.jenkinsBuildReportParseErrors = jenkinsBuildReportParseErrors;
    }

    /**
     * Sets all ten fields, but the parameter order differs from the field order: the automation
     * framework is the third argument, before the job name. The full order is (connId, connName,
     * framework, jobName, status, url, start, end, statuses, errors). All but one parameter are
     * Strings, so a swapped argument still compiles, and callers must follow this order exactly.
     */
    public TestRunJenkinsBuildDetailsData(String testRunJenkinsConnectionId, String jenkinsConnectionName,
                                          String testRunJenkinsAutomationFramework,
                                          String jenkinsJobName,
                                          String jenkinsJobStatus,
                                          String jenkinsBuildUrl,
                                          String jenkinsJobStartedAt,
                                          String jenkinsJobEndedAt,
                                          List<TopicTestResultStatusData> jenkinsBuildTcStatuses,
                                          String jenkinsBuildReportParseErrors
    ) {
        this.testRunJenkinsConnectionId = testRunJenkinsConnectionId;
        this.jenkinsConnectionName = jenkinsConnectionName;
        this.jenkinsJobName = jenkinsJobName;
        this.jenkinsJobStatus = jenkinsJobStatus;
        this.jenkinsBuildUrl = jenkinsBuildUrl;
        this.jenkinsJobStartedAt = jenkinsJobStartedAt;
        this.jenkinsJobEndedAt = jenkinsJobEndedAt;
        this.jenkinsBuildTcStatuses = jenkinsBuildTcStatuses;
        this.jenkinsBuildReportParseErrors = jenkinsBuildReportParseErrors;
        this.testRunJenkinsAutomationFramework = testRunJenkinsAutomationFramework;
    }

    /**
     * Sets only the connection, the job name and the framework, in the order job name then
     * framework. Status, URL, times, statuses and parse errors stay null.
     */
    public TestRunJenkinsBuildDetailsData(String testRunJenkinsConnectionId, String jenkinsConnectionName,
                                          String jenkinsJobName, String testRunJenkinsAutomationFramework) {
        this.testRunJenkinsConnectionId = testRunJenkinsConnectionId;
        this.jenkinsConnectionName = jenkinsConnectionName;
        this.jenkinsJobName = jenkinsJobName;
        this.testRunJenkinsAutomationFramework = testRunJenkinsAutomationFramework;
    }

    /**
     * Sets only the automation framework, and every other field stays null.
     */
    public TestRunJenkinsBuildDetailsData(String testRunJenkinsAutomationFramework) {
        this.testRunJenkinsAutomationFramework = testRunJenkinsAutomationFramework;
    }

    public String getTestRunJenkinsAutomationFramework() {
        return testRunJenkinsAutomationFramework;
    }

    public void setTestRunJenkinsAutomationFramework(String testRunJenkinsAutomationFramework) {
        this.testRunJenkinsAutomationFramework = testRunJenkinsAutomationFramework;
    }
}
