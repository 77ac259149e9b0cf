/*
 * Wraps a batch of ImportTopicData entries in one request body. The list is the only field, and
 * the constructor stores it by reference.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(value = "ImportTopicDataList", description = "Import Topics Data Model")
public class ImportTopicDataList {
	
	List<ImportTopicData> topics;

	public List<ImportTopicData> getTopics() {
		return topics;
	}

	public void setTopics(List<ImportTopicData> topics) {
		this.topics = topics;
	}

	public ImportTopicDataList(List<ImportTopicData> topics) {
		super();
		this.topics = topics;
	}

	public ImportTopicDataList() {
		super();
	}
	
	
	
	
}
