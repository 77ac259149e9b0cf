/*
 * Pairs one topic type id with the ids of the fields to export for topics of that type.
 * ExportTopicData holds a list of these pairs.
 */
package com.ralvetro.qacoverage.rest.export.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="ExportTopicTypeFieldsData", description="Export TopicType Fields Data Model")
public class  ExportTopicTypeFieldsData {
	
	@ApiModelProperty(position=1,
			value="topicTypeId",
			example="topicTypeId")
	String topicTypeId;
	
	/**
	 * Stored as given, so a null or empty list passes through unchanged to whatever reads it.
	 */
	@ApiModelProperty(position=2,
			value="topicFieldsIds",
			example="topicFieldsIds")
	List<String> topicFieldsIds;

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public List<String> getTopicFieldsIds() {
		return topicFieldsIds;
	}

	public void setTopicFieldsIds(List<String> topicFieldsIds) {
		this.topicFieldsIds = topicFieldsIds;
	}

	public ExportTopicTypeFieldsData(String topicTypeId, List<String> topicFieldsIds) {
		super();
		this.topicTypeId = topicTypeId;
		this.topicFieldsIds = topicFieldsIds;
	}
	
	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public ExportTopicTypeFieldsData() {
		super();
	}

}
