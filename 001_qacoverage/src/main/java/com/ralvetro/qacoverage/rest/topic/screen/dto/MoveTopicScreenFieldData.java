/*
 * Carries the two values for a move request: the item to place the moved entry after, and the row
 * container that receives it; all members are plain accessors.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTopicScreenFieldData", description = "Move Topic Screen Field/Row Data Model")
public class MoveTopicScreenFieldData {

	/**
	 * Per its Swagger text this holds an id or the word FIRST; the class stores the string as
	 * given and does no check.
	 */
	@ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
	String after;

	@ApiModelProperty(position = 1, value = "screenRowContainerId", example = "UUID")
	String screenRowContainerId;

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	/**
	 * Arguments come in the order after, then screenRowContainerId.
	 */
	public MoveTopicScreenFieldData(String after, String screenRowContainerId) {
		super();
		this.after = after;
		this.screenRowContainerId = screenRowContainerId;
	}

	public String getScreenRowContainerId() {
		return screenRowContainerId;
	}

	public void setScreenRowContainerId(String screenRowContainerId) {
		this.screenRowContainerId = screenRowContainerId;
	}

	public MoveTopicScreenFieldData() {
		super();
	}

}
