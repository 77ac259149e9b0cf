/*
 * Describes one linked work item in a response: a string id, a link type converted to its REST
 * data form, and a primitive int work-item number.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;

import io.swagger.annotations.ApiModelProperty;

public class LinkedAzureDevopsWorkItemData {

	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String id;

	@ApiModelProperty(position = 2, value = "topicLinkType", example = "topicLinkType")
	TopicLinkTypeData topicLinkType;

	/**
	 * A primitive int, so an instance built with the empty constructor reports 0 rather than null.
	 */
	@ApiModelProperty(position = 3, value = "workItemId", example = "3")
	int workItemId;

	/**
	 * Takes the entity form of the link type and wraps it in TopicLinkTypeData only when it is
	 * non-null; a null argument leaves the field null, so the converter never sees null.
	 */
	public LinkedAzureDevopsWorkItemData(String id, TopicLinkType topicLinkType, int workItemId) {
		this.id = id;
		if (topicLinkType != null) {
			this.topicLinkType = new TopicLinkTypeData(topicLinkType);
		}
		this.workItemId = workItemId;
	}

	public LinkedAzureDevopsWorkItemData() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TopicLinkTypeData getTopicLinkType() {
		return topicLinkType;
	}

	public void setTopicLinkType(TopicLinkTypeData topicLinkType) {
		this.topicLinkType = topicLinkType;
	}

	public int getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(int workItemId) {
		this.workItemId = workItemId;
	}

}
