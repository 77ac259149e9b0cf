/*
 * Request body for creating a topic: a topic type id plus the values of its fields. @Valid lets
 * bean validation reach each TopicItemFieldValueData in the list and its nested script data.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;

public class TopicPostData {
	@ApiModelProperty(position = 1, value = "topicTypeId", example = "topicTypeId")
	String topicTypeId;

	
	@ApiModelProperty(position = 2, value = "fieldsValues", example = "fieldsValues")
	@Valid 
	List<TopicItemFieldValueData> topicFields;

	
	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public List<TopicItemFieldValueData> getTopicFields() {
		return topicFields;
	}

	public void setTopicFields(List<TopicItemFieldValueData> topicFields) {
		this.topicFields = topicFields;
	}

	public TopicPostData(String topicTypeId, List<TopicItemFieldValueData> topicFields) {
		super();
		this.topicTypeId = topicTypeId;
		this.topicFields = topicFields;
	}

	/**
	 * Starts with both properties null; setters or a deserializer fill them.
	 */
	public TopicPostData() {
		super();
	}

}
