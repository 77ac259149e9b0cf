/*
 * Pairs a total count with a list of topic field statuses for list responses. Both values come
 * only from the constructor or the setters.
 */
package com.ralvetro.qacoverage.rest.topic.field.status.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicFieldStatusDataList", description = " Topic Field Status"
        + " List  Data Model")
public class TopicFieldStatusDataList {
    /**
     * Stored apart from the list, so the total can differ from topicFieldStatuses.size(). After
     * the no-argument constructor it is 0 and the list is null.
     */
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "topicFieldStatuses", example = "topicFieldStatuses")
    List<TopicFieldStatusData> topicFieldStatuses;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TopicFieldStatusData> getTopicFieldStatuses() {
        return topicFieldStatuses;
    }

    public void setTopicFieldStatuses(List<TopicFieldStatusData> topicFieldStatuses) {
        this.topicFieldStatuses = topicFieldStatuses;
    }

    public TopicFieldStatusDataList(int total, List<TopicFieldStatusData> topicFieldStatuses) {
        this.total = total;
        this.topicFieldStatuses = topicFieldStatuses;
    }

    public TopicFieldStatusDataList() {
    }
}
