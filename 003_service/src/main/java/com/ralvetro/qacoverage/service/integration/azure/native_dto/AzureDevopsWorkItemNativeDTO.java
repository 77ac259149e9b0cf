/*
 * Maps one work item from an Azure DevOps response; its fields object is bound to
 * AzureDevopsWorkItemFields, and other top-level properties are ignored.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A work item: its numeric id, its fields and its API url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsWorkItemNativeDTO {

	/**
	 * Boxed, so it stays null when the response carries no id.
	 */
	private Integer id;
	private AzureDevopsWorkItemFields fields;
	private String url;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public AzureDevopsWorkItemFields getFields() {
		return fields;
	}

	public void setFields(AzureDevopsWorkItemFields fields) {
		this.fields = fields;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
