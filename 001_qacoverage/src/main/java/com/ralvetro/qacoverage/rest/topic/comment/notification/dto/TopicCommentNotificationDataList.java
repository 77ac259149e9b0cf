/*
 * Wraps a list of TopicCommentNotificationData together with a count, for responses that return
 * several comment notifications at once.
 */
package com.ralvetro.qacoverage.rest.topic.comment.notification.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicCommentNotificationDataList", description = "Topic Comment Data List Model")
public class TopicCommentNotificationDataList {

	/**
	 * Stored exactly as passed in and defaults to 0 with the empty constructor; nothing here ties
	 * it to topicCommentDatas.size(), so the two can differ.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;	
	
	@ApiModelProperty(position = 2, value = "topics", example = "topics")
	List<TopicCommentNotificationData> topicCommentDatas;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
	/**
	 * The list is kept by reference, not copied.
	 */
	public TopicCommentNotificationDataList(int total, List<TopicCommentNotificationData> topicCommentDatas) {
		super();
		this.total = total;
		this.topicCommentDatas = topicCommentDatas;
	}

	public List<TopicCommentNotificationData> getTopicCommentDatas() {
		return topicCommentDatas;
	}

	public void setTopicCommentDatas(List<TopicCommentNotificationData> topicCommentDatas) {
		this.topicCommentDatas = topicCommentDatas;
	}

	public TopicCommentNotificationDataList() {
		super();
	}
	
}
