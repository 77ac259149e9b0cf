/*
 * Mutable bean holding the fields of a Jira issue: summary, reporter, status, issue type, project,
 * description and priority. Every field is read and written through plain getters and setters with
 * no checks, and any field left unset is null.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

public class NativeJiraFields {

	private String summary;
	private NativeJiraReporter reporter;
	private NativeJiraStatus status;
	/**
	 * The getter and setter are named getIssuetype and setIssuetype, so the bean property is
	 * "issuetype". Renaming the accessors changes that property name.
	 */
	private NativeJiraIssueType issuetype;
	private NativeJiraProject project;
	private NativeJiraDescription description;
	private NativeJiraPriority priority;

	/**
	 * Sets five of the seven fields, leaving project and description null until their setters run.
	 * Priority comes before issueType in the parameters, unlike the field order, so call sites
	 * must keep that order.
	 */
	public NativeJiraFields(String summary, NativeJiraReporter reporter, NativeJiraStatus status,NativeJiraPriority priority ,NativeJiraIssueType issueType) {
		super();
		this.summary = summary;
		this.reporter = reporter;
		this.status = status;
		this.issuetype = issueType;
		this.priority = priority;
	}
		
	/**
	 * Leaves every field null.
	 */
	public NativeJiraFields() {
		super();
	}
	
	public NativeJiraPriority getPriority() {
		return priority;
	}
	
	public void setPriority(NativeJiraPriority priority) {
		this.priority = priority;
	}
	
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public NativeJiraReporter getReporter() {
		return reporter;
	}

	public void setReporter(NativeJiraReporter reporter) {
		this.reporter = reporter;
	}
	
	public NativeJiraStatus getStatus() {
		return status;
	}

	
	/**
	 * Lists all seven fields, calling each nested object's own toString and printing "null" for
	 * unset ones.
	 */
	@Override
	public String toString() {
		return "NativeJiraFields [summary=" + summary + ", reporter=" + reporter + ", status=" + status
				+ ", issuetype=" + issuetype + ", project=" + project + ", description=" + description + ", priority="
				+ priority + "]";
	}

	public void setStatus(NativeJiraStatus status) {
		this.status = status;
	}

	public NativeJiraIssueType getIssuetype() {
		return issuetype;
	}

	public void setIssuetype(NativeJiraIssueType issuetype) {
		this.issuetype = issuetype;
	}

	public NativeJiraProject getProject() {
		return project;
	}

	public void setProject(NativeJiraProject project) {
		this.project = project;
	}

	public NativeJiraDescription getDescription() {
		return description;
	}

	public void setDescription(NativeJiraDescription description) {
		this.description = description;
	}

}
