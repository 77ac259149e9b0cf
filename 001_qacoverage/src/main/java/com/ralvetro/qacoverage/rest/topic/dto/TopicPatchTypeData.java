/*
 * Holds just the id of a topic type, set through a constructor or setTopicTypeId.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TopicPatchTypeData {
	@ApiModelProperty(position = 1, value = "topicTypeId", example = "topicTypeId")
	String topicTypeId;

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public TopicPatchTypeData(String topicTypeId,List<TopicItemFieldValueData> topicFields) {
		super();
		this.topicTypeId = topicTypeId;
	}

	/**
	 * Leaves topicTypeId null until the setter runs.
	 */
	public TopicPatchTypeData() {
		super();
	}

}
