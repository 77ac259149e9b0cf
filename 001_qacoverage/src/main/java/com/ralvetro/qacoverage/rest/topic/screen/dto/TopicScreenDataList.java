/*
 * Wraps a page or set of topic screens with a total count for list responses.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicScreenDataList", description = " Topic Screen Data List Model")
public class TopicScreenDataList {

	/**
	 * Set by the caller and never derived from topicScreens, so it can report, for example, 40
	 * matches while the list holds only 10.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;

	@ApiModelProperty(position = 2, value = "topicScreens", example = "topicScreens")
	List<TopicScreenData> topicScreens;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<TopicScreenData> getTopicScreens() {
		return topicScreens;
	}

	public void setTopicScreens(List<TopicScreenData> topicScreens) {
		this.topicScreens = topicScreens;
	}

	/**
	 * Stores the list reference as given; no copy or size check.
	 */
	public TopicScreenDataList(int total, List<TopicScreenData> topicScreens) {
		super();
		this.total = total;
		this.topicScreens = topicScreens;
	}

	public TopicScreenDataList() {
		super();
	}

}
