/*
 * Jackson wrapper for the project list response, mapping the envelope's count and its value array.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The Azure DevOps project list: count and the projects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsProjectListNativeDTO {

	private int count;
	/**
	 * Null when the response has no value key. count is taken from the JSON as it is, whatever
	 * this list's size.
	 */
	private List<AzureDevopsProjectNativeDTO> value;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<AzureDevopsProjectNativeDTO> getValue() {
		return value;
	}

	public void setValue(List<AzureDevopsProjectNativeDTO> value) {
		this.value = value;
	}

}
