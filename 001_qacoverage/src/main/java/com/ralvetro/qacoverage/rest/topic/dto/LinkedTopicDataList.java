/*
 * Wraps a list of LinkedTopicData with a total count for list responses. The Swagger model is
 * registered under the name TopicDataList rather than the class name.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicDataList", description = "Topic Data List Model")
public class LinkedTopicDataList {

	/**
	 * Stored as given and not derived from linkedTopicData.size(), so the two can differ.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;	
	
	@ApiModelProperty(position = 2, value = "topics", example = "topics")
	List<LinkedTopicData> linkedTopicData;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public LinkedTopicDataList(int total, List<LinkedTopicData> linkedTopicData) {
		super();
		this.total = total;
		this.linkedTopicData = linkedTopicData;
	}

	
	public List<LinkedTopicData> getLinkedTopicData() {
		return linkedTopicData;
	}

	public void setLinkedTopicData(List<LinkedTopicData> linkedTopicData) {
		this.linkedTopicData = linkedTopicData;
	}

	public LinkedTopicDataList() {
		super();
	}
	
}
