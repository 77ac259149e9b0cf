/*
 * Receives Azure's count-and-value envelope for work item types. Each type stays an untyped map,
 * so every property it holds survives when passed on.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * The work item types of a process. Each type is kept as Azure sent it (name, referenceName,
 * color, icon, ...) and passed on unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsWorkItemTypeListNativeDTO {

	/**
	 * Taken from the response as sent; it is never checked against the size of value.
	 */
	private int count;
	private List<Map<String, Object>> value;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<Map<String, Object>> getValue() {
		return value;
	}

	public void setValue(List<Map<String, Object>> value) {
		this.value = value;
	}

}
