/*
 * Jackson target for one work item state, holding its name and colour string and ignoring other
 * keys.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A state of a work item type, with its colour as a hex string without '#', e.g. "b2b2b2".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsStateNativeDTO {

	private String name;
	/**
	 * Stored as received; nothing here adds or checks a '#'.
	 */
	private String color;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
