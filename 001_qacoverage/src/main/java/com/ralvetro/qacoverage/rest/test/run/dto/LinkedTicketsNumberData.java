/*
 * Pairs a step identifier with its number of linked tickets. The count is held as a String, so
 * callers convert it themselves; the integer 4, for example, is passed as "4".
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

public class LinkedTicketsNumberData {

	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String stepId;

	@ApiModelProperty(position = 2, value = "linkedTicketsNb", example = "linkedTicketsNb")
	String linkedTicketsNb;

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getLinkedTicketsNb() {
		return linkedTicketsNb;
	}

	public void setLinkedTicketsNb(String linkedTicketsNb) {
		this.linkedTicketsNb = linkedTicketsNb;
	}

	public LinkedTicketsNumberData() {

	}

	/**
	 * Stores both strings as given, without parsing or validation.
	 */
	public LinkedTicketsNumberData(String stepId, String linkedTicketsNb) {
		this.stepId = stepId;
		this.linkedTicketsNb = linkedTicketsNb;
	}

}
