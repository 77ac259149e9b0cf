/*
 * Holds one field's id and title for the API model, filled either by the two-argument constructor
 * or by the no-argument constructor and then the setters.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AvailableTopicScreenFieldData", description = " Available Topic Screen Field Data Model")
public class AvailableTopicScreenFieldData {

	@ApiModelProperty(position = 1, value = "UUID ", example = "UUID")
	String fieldId;

	/**
	 * READ_ONLY only shapes the Swagger documentation; the public setter below can still change
	 * the title.
	 */
	@ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fieldTitle ;  READ_ONLY ", example = "field Title")
	String fieldTitle;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldTitle() {
		return fieldTitle;
	}

	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}

	public AvailableTopicScreenFieldData(String fieldId, String fieldTitle) {
		super();
		this.fieldId = fieldId;
		this.fieldTitle = fieldTitle;
	}

	/**
	 * Leaves fieldId and fieldTitle null until the setters run.
	 */
	public AvailableTopicScreenFieldData() {
		super();
	}

}
