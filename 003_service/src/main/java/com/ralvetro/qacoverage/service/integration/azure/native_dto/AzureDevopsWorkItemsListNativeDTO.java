/*
 * Receives Azure's count-and-value envelope for a work items batch, with each item bound to
 * AzureDevopsWorkItemNativeDTO.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of work items. A new instance holds an empty list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsWorkItemsListNativeDTO {

	private int count;
	/**
	 * Starts empty, so a response without value yields an empty list; an explicit JSON null still
	 * replaces it with null through the setter.
	 */
	private List<AzureDevopsWorkItemNativeDTO> value = new ArrayList<>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<AzureDevopsWorkItemNativeDTO> getValue() {
		return value;
	}

	public void setValue(List<AzureDevopsWorkItemNativeDTO> value) {
		this.value = value;
	}

}
