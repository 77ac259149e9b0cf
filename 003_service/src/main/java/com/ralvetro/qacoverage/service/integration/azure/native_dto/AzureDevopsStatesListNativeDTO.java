/*
 * Jackson wrapper for a states response, holding the count and the value array of states; unknown
 * keys are dropped.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The states of a work item type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsStatesListNativeDTO {

	/**
	 * Defaults to 0 when the key is missing.
	 */
	private int count;
	private List<AzureDevopsStateNativeDTO> value;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<AzureDevopsStateNativeDTO> getValue() {
		return value;
	}

	public void setValue(List<AzureDevopsStateNativeDTO> value) {
		this.value = value;
	}

}
