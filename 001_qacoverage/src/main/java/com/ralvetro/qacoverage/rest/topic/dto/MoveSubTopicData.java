/*
 * Carries the one topic id used when moving a sub-topic; it is set through the constructor or
 * setTopicId.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class MoveSubTopicData {

	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String topicId;	

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public MoveSubTopicData(String topicId) {
		super();
		this.topicId = topicId;
	}

	public MoveSubTopicData() {
		super();
	}
	
	
}
