/*
 * Wraps a list of topic comments with a total count for an API response. The total is set
 * independently and never derived from the list, so it can differ from the list size, for example
 * 40 alongside 10 items.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicCommentDataList", description = "Topic Comment Data List Model")
public class TopicCommentDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    /**
     * Swagger labels this property topics, although it holds comment data.
     */
    @ApiModelProperty(position = 2, value = "topics", example = "topics")
    List<TopicCommentData> topicCommentDatas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public TopicCommentDataList(int total, List<TopicCommentData> topicCommentDatas) {
        this.total = total;
        this.topicCommentDatas = topicCommentDatas;
    }

    public List<TopicCommentData> getTopicCommentDatas() {
        return topicCommentDatas;
    }

    public void setTopicCommentDatas(List<TopicCommentData> topicCommentDatas) {
        this.topicCommentDatas = topicCommentDatas;
    }

    public TopicCommentDataList() {
    }
}
