/*
 * Response model for one execution of a test case, read-only on the API. It holds the execution's
 * own id, the test run it belongs to as TopicData, the overall status id, the execution time and
 * result, who ran it and when, and the tickets, Jira issues and Azure DevOps work items linked to
 * it. The controller fills every field through the full constructor; the setters and the no-arg
 * constructor are there for building an instance step by step.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import com.ralvetro.qacoverage.rest.test.run.dto.LinkedAzureDevopsWorkItemData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedJiraIssueData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseLinkedTicketData;
import com.ralvetro.qacoverage.rest.test.run.dto.TopicData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestCaseExecutionData", description = "TestCaseExecutionData Model")
public class TestCaseExecutionData {

    /**
     * Id of the run/test-case row this execution record comes from, not the id of the test case.
     */
    @ApiModelProperty(position = 1, value = "UUID ;  READ_ONLY", accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            example = "UUID  ;  READ_ONLY")
    String id;
    /**
     * Data for the test run that contains the execution, not for the test case itself.
     */
    @ApiModelProperty(position = 2, value = "testCaseTopic", accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            example = "testCaseTopic")
    TopicData testRunTopic;
  
    /**
     * Status id in string form. Clients must resolve it to a status name themselves.
     */
    @ApiModelProperty(position = 4, value = "overallStatusId ;  READ_ONLY", accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            example = "overallStatusId  ;  READ_ONLY")
    String overallStatusId;

    /**
     * Boxed so that an execution without a recorded time can be carried as null.
     */
    @ApiModelProperty(position = 5, value = "executionTime ;  READ_ONLY", accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            example = "executionTime  ;  READ_ONLY")
    Integer executionTime;

    /**
     * Either the Jenkins connection's displayed username or the executing user's full name, or an
     * empty string when neither applies.
     */
    @ApiModelProperty(position = 8, value = "executedBy ;  READ_ONLY",
            example = "executedBy ;  READ_ONLY")
    String executedBy;
    /**
     * Avatar path of whichever source filled executedBy, and empty together with it.
     */
    @ApiModelProperty(position = 9, value = "executedByAvatarPath ;  READ_ONLY",
            example = "executedByAvatarPath ;  READ_ONLY")
    String executedByAvatarPath;
    /**
     * Preformatted as yyyy-MM-dd HH:mm:ss in the account's time zone, so clients receive text
     * rather than a timestamp.
     */
    @ApiModelProperty(position = 8, value = "executedAt ;  READ_ONLY",
            example = "executedAt ;  READ_ONLY")
    String executedAt;

    @ApiModelProperty(position = 13, value = "overallActualResult ;  READ_ONLY",
            example = "overallActualResult ;  READ_ONLY")
    String overallActualResult;

    /**
     * Internal tickets linked to the execution, each with the link type's color and localized
     * title and its visibility flags.
     */
    @ApiModelProperty(position = 14, value = "linkedTickets ;  READ_ONLY",
            example = "linkedTickets ;  READ_ONLY")
    List<TestRunTestCaseLinkedTicketData> linkedTickets;

    /**
     * Jira issues linked to the execution's steps, given by record id, issue id and link type.
     */
    @ApiModelProperty(position = 15, value = "linkedJiraIssues ;  READ_ONLY", example = "linkedJiraIssues ;  READ_ONLY")
    List<LinkedJiraIssueData> linkedJiraIssues;

    /**
     * Azure DevOps work items linked to the execution's steps, given by record id, link type and
     * numeric work-item id.
     */
    @ApiModelProperty(position = 15, value = "linkedAzureDevopsWorkItems ;  READ_ONLY", example = "linkedAzureDevopsWorkItems ;  READ_ONLY")
    List<LinkedAzureDevopsWorkItemData> linkedAzureDevopsWorkItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TopicData getTestRunTopic() {
        return testRunTopic;
    }

    public void setTestRunTopic(TopicData testRunTopic) {
        this.testRunTopic = testRunTopic;
    }

    public String getOverallStatusId() {
        return overallStatusId;
    }

    public void setOverallStatusId(String overallStatusId) {
        this.overallStatusId = overallStatusId;
    }

    public Integer getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Integer executionTime) {
        this.executionTime = executionTime;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
    }

    public String getExecutedByAvatarPath() {
        return executedByAvatarPath;
    }

    public void setExecutedByAvatarPath(String executedByAvatarPath) {
        this.executedByAvatarPath = executedByAvatarPath;
    }

    public String getOverallActualResult() {
        return overallActualResult;
    }

    public void setOverallActualResult(String overallActualResult) {
        this.overallActualResult = overallActualResult;
    }

    public List<TestRunTestCaseLinkedTicketData> getLinkedTickets() {
        return linkedTickets;
    }

    public void setLinkedTickets(List<TestRunTestCaseLinkedTicketData> linkedTickets) {
        this.linkedTickets = linkedTickets;
    }

    public List<LinkedJiraIssueData> getLinkedJiraIssues() {
        return linkedJiraIssues;
    }

    public void setLinkedJiraIssues(List<LinkedJiraIssueData> linkedJiraIssues) {
        this.linkedJiraIssues = linkedJiraIssues;
    }

    public List<LinkedAzureDevopsWorkItemData> getLinkedAzureDevopsWorkItems() {
        return linkedAzureDevopsWorkItems;
    }

    public void setLinkedAzureDevopsWorkItems(List<LinkedAzureDevopsWorkItemData> linkedAzureDevopsWorkItems) {
        this.linkedAzureDevopsWorkItems = linkedAzureDevopsWorkItems;
    }

    public String getExecutedAt() {
        return executedAt;
    }

    public void setExecutedAt(String executedAt) {
        this.executedAt = executedAt;
    }

    /**
     * The parameter order differs from the field order: executedAt comes before
     * overallActualResult, so callers must pass values in this signature's order.
     */
    public TestCaseExecutionData(String id, TopicData testRunTopic, String overallStatusId, Integer executionTime,
            String executedBy, String executedByAvatarPath, String executedAt,
            String overallActualResult, List<TestRunTestCaseLinkedTicketData> linkedTickets,
            List<LinkedJiraIssueData> linkedJiraIssues, List<LinkedAzureDevopsWorkItemData> linkedAzureDevopsWorkItems) {
        this.id = id;
        this.testRunTopic = testRunTopic;
        this.overallStatusId = overallStatusId;
        this.executionTime = executionTime;
        this.executedBy = executedBy;
        this.executedAt = executedAt;
        this.executedByAvatarPath = executedByAvatarPath;
        this.overallActualResult = overallActualResult;
        this.linkedTickets = linkedTickets;
        this.linkedJiraIssues = linkedJiraIssues;
        this.linkedAzureDevopsWorkItems = linkedAzureDevopsWorkItems;
    }

    public TestCaseExecutionData() {
    }

}
