/*
 * Carries a request body that pairs one integer work-item identifier with a link type identifier
 * string. When bean validation runs, it rejects a null integer, and a null or empty string.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class LinkAzureDevopsWorkItemsData {

	@NotNull
	@ApiModelProperty(position = 1, value = "workItemsId", example = "1]")
	Integer workItemsId;

	@NotEmpty
	@ApiModelProperty(position = 2, value = "azureWorkItemsIds", example = "15687-ef5s9...")
	String topicLinkTypeId;

	/**
	 * Assigns both values as given, with no checks of its own; the annotations take effect only
	 * where validation is invoked.
	 */
	public LinkAzureDevopsWorkItemsData(Integer workItemsId, String topicLinkTypeId) {
		this.workItemsId = workItemsId;
		this.topicLinkTypeId = topicLinkTypeId;
	}

	/**
	 * Lets a binder create an empty instance and fill it through the setters.
	 */
	public LinkAzureDevopsWorkItemsData() {
	}

	public Integer getWorkItemsId() {
		return workItemsId;
	}

	public void setWorkItemsId(Integer workItemsId) {
		this.workItemsId = workItemsId;
	}

	public String getTopicLinkTypeId() {
		return topicLinkTypeId;
	}

	public void setTopicLinkTypeId(String topicLinkTypeId) {
		this.topicLinkTypeId = topicLinkTypeId;
	}
}
