/*
 * Wraps a list of TopicLinkTypeData with a total count for one response. total is stored as given
 * and is not computed from the list, so the two are set separately: a list of 3 entries can travel
 * with a total of 3 or any other number the caller passes.
 */
package com.ralvetro.qacoverage.rest.topic.link.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicLinkTypeDataList", description = " TopicLinkTypeDataList Model")
public class TopicLinkTypeDataList {

    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    @ApiModelProperty(position = 2, value = "topicLinkDatas", example = "topicLinkDatas")
    List<TopicLinkTypeData> topicLinkDatas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TopicLinkTypeData> getTopicLinkDatas() {
        return topicLinkDatas;
    }

    public void setTopicLinkDatas(List<TopicLinkTypeData> topicLinkDatas) {
        this.topicLinkDatas = topicLinkDatas;
    }

    public TopicLinkTypeDataList(int total, List<TopicLinkTypeData> topicLinkDatas) {
        this.total = total;
        this.topicLinkDatas = topicLinkDatas;
    }

    public TopicLinkTypeDataList() {
    }
}
