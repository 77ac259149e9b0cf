/*
 * Request body pairing field values with a topic type id and a list of topic ids. Because of
 * @Valid, validating this object cascades into every TopicItemFieldValueData in topicFields and
 * from there into their script data.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;

public class TopicPatchData {
	@ApiModelProperty(position = 1, value = "fieldsValues", example = "fieldsValues")
	@Valid 
	List<TopicItemFieldValueData> topicFields;

	@ApiModelProperty(position = 2, value = "topicTypeId", example = "topicTypeId")
	String topicTypeId;
	
	/**
	 * The ids keep the order they were received in; duplicates are not removed here.
	 */
	@ApiModelProperty(position = 1, value = "topicIds", example = "topicIds")
	List<String> topicIds;

	public List<TopicItemFieldValueData> getTopicFields() {
		return topicFields;
	}
	
	public List<String> getTopicIds() {
		return topicIds;
	}

	public void setTopicIds(List<String> topicIds) {
		this.topicIds = topicIds;
	}

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public void setTopicFields(List<TopicItemFieldValueData> topicFields) {
		this.topicFields = topicFields;
	}

	/**
	 * Sets only the field values; topicTypeId and topicIds stay null.
	 */
	public TopicPatchData(List<TopicItemFieldValueData> topicFields) {
		super();
		this.topicFields = topicFields;
	}

	public TopicPatchData() {
		super();
	}

}
