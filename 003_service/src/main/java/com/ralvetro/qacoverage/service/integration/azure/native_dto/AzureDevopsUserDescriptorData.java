/*
 * Jackson target that keeps only the value key of the descriptor response and ignores all the
 * rest.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A graph descriptor lookup result; value is the user's graph descriptor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsUserDescriptorData {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
