/*
 * Holds the four work item fields that are read from an Azure DevOps work item's fields object.
 * Jackson binds each one to its dotted reference name, and any other key in that object is dropped
 * when reading. It is only ever filled as the fields member of AzureDevopsWorkItemNativeDTO.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The work item fields we read, under their Azure reference names. project is the project name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsWorkItemFields {

	/**
	 * The keys contain dots, so each field needs an explicit JsonProperty; the Java field name
	 * alone would never match.
	 */
	@JsonProperty("System.TeamProject")
	private String project;

	@JsonProperty("System.WorkItemType")
	private String workItemType;

	@JsonProperty("System.State")
	private String state;

	@JsonProperty("System.Title")
	private String title;

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getWorkItemType() {
		return workItemType;
	}

	public void setWorkItemType(String workItemType) {
		this.workItemType = workItemType;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
