/*
 * Carries the single after value for a row move; the request has no row container id.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTopicScreenRowData", description = "Move Topic Screen Field/Row Data Model")
public class MoveTopicScreenRowData {

	/**
	 * An id or FIRST per its Swagger text, stored unchecked, so null or any other string passes
	 * through unchanged.
	 */
	@ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
	String after;

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public MoveTopicScreenRowData(String after) {
		super();
		this.after = after;
	}

	public MoveTopicScreenRowData() {
		super();
	}

}
