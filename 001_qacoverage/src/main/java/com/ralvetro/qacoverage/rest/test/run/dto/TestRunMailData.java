/*
 * Carries the settings for a test run email. These are the subject, message and footer text, the
 * test case fields to list, two kinds of recipients, and five flags that choose which graphs to
 * include. Each getter returns its field as stored and each setter overwrites it, with no checks
 * and no copying of the lists. The Swagger annotations only document the properties and the order
 * they are shown in.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TestRunMailData 
{
	@ApiModelProperty(position = 1,value = "subject", example = "subject")
	String subject;
	
	@ApiModelProperty(position = 2,value = " message", example = " message")
	String message;
	
	@ApiModelProperty(position = 3,value = "footer", example = "footer")
	String footer;
	
	/**
	 * Field names are kept as plain strings. Nothing here checks them against the names in the
	 * example, so an unknown name is kept as given.
	 */
	@ApiModelProperty(position = 4,value = "testRunTestCaseFields", example = "folder, executedBy, executedAt, testActualResult, testCaseId, testCaseTitle, testResultStatus")
	List<String> testRunTestCaseFields;
	
	/**
	 * User recipients and other recipients are kept in separate lists. The examples describe the
	 * first as user ids and the second as email addresses.
	 */
	@ApiModelProperty(position = 5,value = "recipients", example = "users ids")
	List<String> userRecipients;
	
	@ApiModelProperty(position = 6,value = "otherRecipients", example = "emails")
	List<String> otherRecipients;

	@ApiModelProperty(position = 7,value = "withTestExecutionGraph", example = "true, false")
	boolean withTestExecutionGraph;
	
	@ApiModelProperty(position = 8,value = "withTestAutomationGraph", example = "true, false")
	boolean withTestAutomationGraph;
	
	@ApiModelProperty(position = 9,value = "withLinkedTicketsGraph", example = "true, false")
	boolean withLinkedTicketsGraph;

	@ApiModelProperty(position = 10,value = "withJiraIssuesGraph", example = "true, false")
	boolean withJiraIssuesGraph;

	@ApiModelProperty(position = 11,value = "withAzureWorkItemsGraph", example = "true, false")
	boolean withAzureWorkItemsGraph;

	
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getFooter() {
		return footer;
	}
	public void setFooter(String footer) {
		this.footer = footer;
	}
	public List<String> getTestRunTestCaseFields() {
		return testRunTestCaseFields;
	}
	public void setTestRunTestCaseFields(List<String> testRunTestCaseFields) {
		this.testRunTestCaseFields = testRunTestCaseFields;
	}
	public List<String> getUserRecipients() {
		return userRecipients;
	}
	public void setUserRecipients(List<String> userRecipients) {
		this.userRecipients = userRecipients;
	}
	public List<String> getOtherRecipients() {
		return otherRecipients;
	}
	public void setOtherRecipients(List<String> otherRecipients) {
		this.otherRecipients = otherRecipients;
	}
	public boolean getWithTestExecutionGraph() {
		return withTestExecutionGraph;
	}
	/**
	 * Each of these flags has a Boolean setter and a boolean setter. The Boolean setter unboxes
	 * its argument, so passing null throws NullPointerException instead of clearing the flag.
	 */
	public void setWithTestExecutionGraph(Boolean withTestExecutionGraph) {
		this.withTestExecutionGraph = withTestExecutionGraph;
	}
	public boolean getWithTestAutomationGraph() {
		return withTestAutomationGraph;
	}
	public void setWithTestAutomationGraph(Boolean withTestAutomationGraph) {
		this.withTestAutomationGraph = withTestAutomationGraph;
	}
	public boolean getWithLinkedTicketsGraph() {
		return withLinkedTicketsGraph;
	}
	public void setWithLinkedTicketsGraph(Boolean withLinkedTicketsGraph) {
		this.withLinkedTicketsGraph = withLinkedTicketsGraph;
	}
	public boolean getWithJiraIssuesGraph() {
		return withJiraIssuesGraph;
	}
	public void setWithJiraIssuesGraph(Boolean withJiraIssuesGraph) {
		this.withJiraIssuesGraph = withJiraIssuesGraph;
	}
	/**
	 * This getter uses the is prefix while the other four flags use get. Under JavaBeans naming,
	 * both forms read a boolean property of the matching name.
	 */
	public boolean isWithAzureWorkItemsGraph() {
		return withAzureWorkItemsGraph;
	}
	/**
	 * This flag has only a primitive setter, so a Boolean argument is unboxed at the call site.
	 */
	public void setWithAzureWorkItemsGraph(boolean withAzureWorkItemsGraph) {
		this.withAzureWorkItemsGraph = withAzureWorkItemsGraph;
	}
	/**
	 * For a primitive argument, such as setWithTestExecutionGraph(true), overload resolution picks
	 * this setter. For a Boolean variable it picks the Boolean setter above. Both write the same
	 * field.
	 */
	public void setWithTestExecutionGraph(boolean withTestExecutionGraph) {
		this.withTestExecutionGraph = withTestExecutionGraph;
	}
	public void setWithTestAutomationGraph(boolean withTestAutomationGraph) {
		this.withTestAutomationGraph = withTestAutomationGraph;
	}
	public void setWithLinkedTicketsGraph(boolean withLinkedTicketsGraph) {
		this.withLinkedTicketsGraph = withLinkedTicketsGraph;
	}
	public void setWithJiraIssuesGraph(boolean withJiraIssuesGraph) {
		this.withJiraIssuesGraph = withJiraIssuesGraph;
	}

}
