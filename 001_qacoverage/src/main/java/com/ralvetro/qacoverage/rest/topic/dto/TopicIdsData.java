/*
 * Wraps a list of topic id strings for a bulk request, keeping the list by reference as received.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Request body carrying the ids (UUID strings) of the topics an action applies to.
 */
@ApiModel(value = "TopicIdsData", description = " TopicIdsData Model")
public class TopicIdsData {

    /**
     * null when omitted; duplicates stay, and no id is parsed as a UUID here.
     */
    @ApiModelProperty(position = 1, value = "topicIds : [UUID]", example = "[UUID]")
    List<String> topicIds;

    public TopicIdsData() {
    }

    /**
     * The caller's list itself is stored, so later changes to it show here.
     */
    public TopicIdsData(List<String> topicIds) {
        this.topicIds = topicIds;
    }

    public List<String> getTopicIds() {
        return topicIds;
    }

    public void setTopicIds(List<String> topicIds) {
        this.topicIds = topicIds;
    }
}
