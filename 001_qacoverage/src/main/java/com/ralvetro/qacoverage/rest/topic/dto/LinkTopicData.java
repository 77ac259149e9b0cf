/*
 * Describes a request to link topics: one link type id applied to each id in topicsIds, plus a
 * topic category.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LinkTopicData {
	
	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String topicLinkTypeId;	
	
	@ApiModelProperty(position = 2, value = "topicsIds", example = "topicsIds")
	List<String> topicsIds;
	@ApiModelProperty(position = 3, value = "topicCategory", example = "topicCategory")
	String topicCategory;
	public String getTopicLinkTypeId() {
		return topicLinkTypeId;
	}
	public void setTopicLinkTypeId(String topicLinkTypeId) {
		this.topicLinkTypeId = topicLinkTypeId;
	}
	public List<String> getTopicsIds() {
		return topicsIds;
	}
	public void setTopicsIds(List<String> topicsIds) {
		this.topicsIds = topicsIds;
	}
	/**
	 * topicsIds is kept by reference. An empty or null list is accepted as it is, because nothing
	 * here checks it.
	 */
	public LinkTopicData(String topicLinkTypeId, List<String> topicsIds, String topicCategory) {
		super();
		this.topicLinkTypeId = topicLinkTypeId;
		this.topicsIds = topicsIds;
		this.topicCategory = topicCategory;
	}
	public String getTopicCategory() {
		return topicCategory;
	}
	public void setTopicCategory(String topicCategory) {
		this.topicCategory = topicCategory;
	}
	/**
	 * Leaves all three fields null.
	 */
	public LinkTopicData() {
		super();
	}

	
}
