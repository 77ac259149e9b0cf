/*
 * Wraps a single topic status id, set at construction or through setTopicStatusId, with a
 * no-argument constructor that leaves it null.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicStatusPatchData {
	@ApiModelProperty(position = 1, value = "topicStatusId", example = "topicStatusId")
	String topicStatusId;

	public String getTopicStatusId() {
		return topicStatusId;
	}

	public void setTopicStatusId(String topicStatusId) {
		this.topicStatusId = topicStatusId;
	}

	public TopicStatusPatchData(String topicStatusId) {
		super();
		this.topicStatusId = topicStatusId;
	}

	public TopicStatusPatchData() {
		super();
	}


}
