/*
 * Describes one test case row in a test run listing. The row holds its id, topic, order, status,
 * timing and script type, who executed it and who it is assigned to with their avatar paths, a
 * step count, the actual result, and three lists of linked items. The full constructor fills every
 * field except scriptType. Everything else is plain getters and setters, with lists stored by
 * reference. The Swagger annotations document the properties and the order they are shown in.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunTestCaseData", description = "Test Run Test Case Data Model")
public class TestRunTestCaseDataListItem 
{
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;
	
	/**
	 * The topic is held as a whole TopicData object rather than an id, so its data travels with
	 * the row.
	 */
	@ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "testCaseTopic", example = "testCaseTopic")
	TopicData testCaseTopic;
	
	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY", example = "order  ;  READ_ONLY")
	int order;

	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "overallStatusId ;  READ_ONLY", example = "overallStatusId  ;  READ_ONLY")
	String overallStatusId;
	
	@ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "executionTime ;  READ_ONLY", example = "executionTime  ;  READ_ONLY")
	Integer executionTime;
	
	@ApiModelProperty(position = 6, value = "type", example = "type: GHERKIN, PLAIN_TEXT, STEP_BY_STEP")
	String scriptType;
	
	/**
	 * The executor and the assignee are separate fields, each with its own avatar path, so the row
	 * can carry both people at once.
	 */
	@ApiModelProperty(position = 8, value = "executedBy ;  READ_ONLY", example = "executedBy ;  READ_ONLY")
	String executedBy;
	
	@ApiModelProperty(position = 9, value = "executedByAvatarPath ;  READ_ONLY", example = "executedByAvatarPath ;  READ_ONLY")
	String executedByAvatarPath;
		
	@ApiModelProperty(position = 10, value = "assignee ", example = "assignee ")
	String assignee;
	
	@ApiModelProperty(position = 11, value = "assigneeAvatarPath ;  READ_ONLY", example = "assigneeAvatarPath ;  READ_ONLY")
	String assigneeAvatarPath;
	
	/**
	 * The step count is a String, not a number, so whoever builds the row must format it.
	 */
	@ApiModelProperty(position = 12, value = "stepsNb ;  READ_ONLY", example = "stepsNb ;  READ_ONLY")
	String stepsNb;
	
	@ApiModelProperty(position = 13, value = "overallActualResult ;  READ_ONLY", example = "overallActualResult ;  READ_ONLY")
	String overallActualResult;

	/**
	 * Linked tickets, linked issues and linked work items are each held in their own list, typed
	 * by their own data class, so the three kinds never share a list.
	 */
	@ApiModelProperty(position = 14, value = "linkedTickets ;  READ_ONLY", example = "linkedTickets ;  READ_ONLY")
	List<TestRunTestCaseLinkedTicketData> linkedTickets;
	
	@ApiModelProperty(position = 15, value = "linkedJiraIssues ;  READ_ONLY", example = "linkedJiraIssues ;  READ_ONLY")
	List<LinkedJiraIssueData> linkedJiraIssues;
	
	@ApiModelProperty(position = 15, value = "linkedAzureDevopsWorkItems ;  READ_ONLY", example = "linkedAzureDevopsWorkItems ;  READ_ONLY")
	List<LinkedAzureDevopsWorkItemData> linkedAzureDevopsWorkItems;
	
	/**
	 * The no-argument constructor leaves every reference field null and order at 0.
	 */
	public TestRunTestCaseDataListItem() {}
	
	public String getId() {
		return id;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getAssigneeAvatarPath() {
		return assigneeAvatarPath;
	}

	public void setAssigneeAvatarPath(String assigneeAvatarPath) {
		this.assigneeAvatarPath = assigneeAvatarPath;
	}

	public String getExecutedByAvatarPath() {
		return executedByAvatarPath;
	}

	public void setExecutedByAvatarPath(String executedByAvatarPath) {
		this.executedByAvatarPath = executedByAvatarPath;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScriptType() {
		return scriptType;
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

	/**
	 * The last two list parameters come in the order work items, then issues, which is the reverse
	 * of the field order. Their element types differ, so a swapped call fails to compile rather
	 * than mixing the lists. scriptType is not a parameter and stays null until setScriptType is
	 * called.
	 */
	public TestRunTestCaseDataListItem(String id, TopicData testCaseTopic, int order, String overallStatusId, Integer executionTime,
			String executedBy, String executedByAvatarPath, String assignee, String assigneeAvatarPath, String stepsNb, String overallActualResult,
			List<TestRunTestCaseLinkedTicketData> linkedTickets, List<LinkedAzureDevopsWorkItemData> linkedAzureDevopsWorkItems, List<LinkedJiraIssueData> linkedJiraIssues) {
		
		this.id = id;
		// Each argument is stored directly, with no null checks and no copying. A later change to
		// a passed list therefore shows through the matching getter.
		this.testCaseTopic = testCaseTopic;
		this.order = order;
		this.overallStatusId = overallStatusId;
		this.executionTime = executionTime;
		this.executedBy = executedBy;
		this.executedByAvatarPath = executedByAvatarPath;
		this.assignee = assignee;
		this.assigneeAvatarPath = assigneeAvatarPath;
		this.stepsNb = stepsNb;
		this.overallActualResult = overallActualResult;
		this.linkedTickets = linkedTickets;
		this.linkedJiraIssues = linkedJiraIssues;
		this.linkedAzureDevopsWorkItems = linkedAzureDevopsWorkItems;
	}

	public String getStepsNb() {
		return stepsNb;
	}

	public void setStepsNb(String stepsNb) {
		this.stepsNb = stepsNb;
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

	public Integer getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(Integer executionTime) {
		this.executionTime = executionTime;
	}

	public String getOverallStatusId() {
		return overallStatusId;
	}

	public void setOverallStatusId(String overallStatusId) {
		this.overallStatusId = overallStatusId;
	}

	public TopicData getTestCaseTopic() {
		return testCaseTopic;
	}

	public void setTestCaseTopic(TopicData testCaseTopic) {
		this.testCaseTopic = testCaseTopic;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

}
