/*
 * Carries the visibility flag for a partial update of a screen field.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModelProperty;

public class PatchTopicScreenFieldData {

	/**
	 * A Boolean wrapper, so null is a third state apart from true and false; the class itself does
	 * not read it.
	 */
	@ApiModelProperty(position = 1, value = "isVisible", example = "true || false")
	Boolean isVisible;

	public Boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}

	public PatchTopicScreenFieldData(Boolean isVisible) {
		super();
		this.isVisible = isVisible;
	}

	public PatchTopicScreenFieldData() {
		super();
	}

}
