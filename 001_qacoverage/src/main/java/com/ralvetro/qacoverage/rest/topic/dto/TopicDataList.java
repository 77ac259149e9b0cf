/*
 * One page of topics from this package plus the overall count; TopicData resolves to
 * topic.dto.TopicData, so this type cannot stand in for test.run.dto.TopicDataList.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * One page of topics (topic.dto.TopicData). total counts every matching topic, not only this page;
 * the list is not copied.
 */
@ApiModel(value = "TopicDataList", description = "Topic Data List Model")
public class TopicDataList {

	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;

	@ApiModelProperty(position = 2, value = "topics", example = "topics")
	List<TopicData> topics;

	/**
	 * total is not tied to topics.size(), e.g. 40 matches with a page of 10; super() has no
	 * effect.
	 */
	public TopicDataList(int total, List<TopicData> topics) {
		super();
		this.total = total;
		this.topics = topics;
	}

	public TopicDataList() {
		super();
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<TopicData> getTopics() {
		return topics;
	}

	public void setTopics(List<TopicData> topics) {
		this.topics = topics;
	}

}
