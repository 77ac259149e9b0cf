/*
 * Holds one field of a topic as shown in a list: id, type, title, its string values and a status
 * payload, the same five properties TopicItemFieldValueData starts with. The five-argument
 * constructor fills them all in one call, and the no-argument constructor leaves them null for the
 * setters to fill.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TopicListItemFieldValueData {
	@ApiModelProperty(position = 2, value = "UUID ", example = "UUID")
	String fieldId;
	
	
	
	/**
	 * READ_ONLY affects the Swagger model only; setFieldType still assigns it.
	 */
	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "fieldType  ;  READ_ONLY", example = "field Type  ;  READ_ONLY")
	String fieldType;
	
	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "fieldTitle  ;  READ_ONLY", example = "field Title  ;  READ_ONLY")
	String fieldTitle;

	@ApiModelProperty(position = 5, value = "fieldValue ", example = "field  Value ")
	List<String> fieldValues;
	
	/**
	 * May be null when the field carries no status; nothing here fills a default.
	 */
	@ApiModelProperty(position = 6, value = "topicFieldStatusData", example = "topicFieldStatusData")
	TopicFieldStatusValueData topicFieldStatusData;
	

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

	/**
	 * Stores the values list and status object as given, without copying, so later changes to that
	 * list show through getFieldValues.
	 */
	public TopicListItemFieldValueData(String fieldId, String fieldType, String fieldTitle,
			List<String> fieldValues, TopicFieldStatusValueData topicFieldStatusData) {
		
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.fieldValues = fieldValues;
		this.topicFieldStatusData = topicFieldStatusData;
	}

	public TopicFieldStatusValueData getTopicFieldStatusData() {
		return topicFieldStatusData;
	}

	public void setTopicFieldStatusData(TopicFieldStatusValueData topicFieldStatusData) {
		this.topicFieldStatusData = topicFieldStatusData;
	}

	public List<String> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<String> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * All five properties start null.
	 */
	public TopicListItemFieldValueData() {
		super();
	}
}
