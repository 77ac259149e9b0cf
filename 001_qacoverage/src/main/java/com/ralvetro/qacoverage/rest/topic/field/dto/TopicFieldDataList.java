/*
 * Wraps a list of topic fields together with a total count for API responses.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicfieldDataList", description = "Topic field Data List Model")
public class TopicFieldDataList {
    /**
     * The total is set separately from the list, and nothing here ties it to topicfields.size().
     */
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "topicfields", example = "topicfields")
    List<TopicFieldData> topicfields;

    public TopicFieldDataList(int total, List<TopicFieldData> topicfields) {
        this.total = total;
        this.topicfields = topicfields;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TopicFieldData> getTopicfields() {
        return topicfields;
    }

    public void setTopicfields(List<TopicFieldData> topicfields) {
        this.topicfields = topicfields;
    }

    public TopicFieldDataList() {
    }
}
