/*
 * Carries the target position for moving a test case, where after holds either an identifier or
 * FIRST as the annotation states; no check enforces that format here.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTopicData", description = "Move Topic Data Model")
public class MoveTestCaseData {
	@ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
	String after;

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public MoveTestCaseData(String after) {
		this.after = after;
	}

	public MoveTestCaseData() {

	}

}
