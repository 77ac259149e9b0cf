/*
 * Carries a client's request to create a work item, bound from the posted JSON through the default
 * constructor and setters. It is plain data: no field is checked here, so a missing title or type
 * arrives as null.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

/**
 * A work item to create, as posted by the client: the Azure project, the work item type name,
 * and the title and description.
 */
public class NativeAzureDevopsWorkItemSubmutData {

	private String azureProjectId;
	private String workItemType;
	private String title;
	/**
	 * Stays null when the client sends no description.
	 */
	private String description;

	public String getAzureProjectId() {
		return azureProjectId;
	}

	public void setAzureProjectId(String azureProjectId) {
		this.azureProjectId = azureProjectId;
	}

	public String getWorkItemType() {
		return workItemType;
	}

	public void setWorkItemType(String workItemType) {
		this.workItemType = workItemType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
