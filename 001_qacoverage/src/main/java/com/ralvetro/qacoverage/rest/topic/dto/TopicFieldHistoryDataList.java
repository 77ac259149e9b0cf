/*
 * Pairs a total count with a list of history entries. The total is stored on its own and never
 * computed from the list. For example, total 40 with a list of 10 entries is a valid state, such
 * as when the list holds one page of results.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TopicFieldHistoryDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "topicFieldHistoryDataList", example = "topicFieldHistoryDataList")
    List<TopicFieldHistoryData> topicFieldHistoryDataList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TopicFieldHistoryData> getTopicFieldHistoryDataList() {
        return topicFieldHistoryDataList;
    }

    public void setTopicFieldHistoryDataList(List<TopicFieldHistoryData> topicFieldHistoryDataList) {
        this.topicFieldHistoryDataList = topicFieldHistoryDataList;
    }

    public TopicFieldHistoryDataList(int total, List<TopicFieldHistoryData> topicFieldHistoryDataList) {
        this.total = total;
        this.topicFieldHistoryDataList = topicFieldHistoryDataList;
    }

    /**
     * Leaves total at 0 and the list null.
     */
    public TopicFieldHistoryDataList() {
    }
}
