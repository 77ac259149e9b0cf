/*
 * Jackson target for the process list response; count and value mirror the JSON envelope, and
 * unknown keys are dropped.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The list of work processes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsProcessListNativeDTO {

	/**
	 * A primitive int, so a missing count reads as 0 rather than null.
	 */
	private int count;
	private List<AzureDevopsProcessItemNativeDTO> value;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<AzureDevopsProcessItemNativeDTO> getValue() {
		return value;
	}

	public void setValue(List<AzureDevopsProcessItemNativeDTO> value) {
		this.value = value;
	}

}
