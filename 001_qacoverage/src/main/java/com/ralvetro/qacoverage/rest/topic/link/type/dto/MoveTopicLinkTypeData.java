/*
 * Request body for reordering a topic link type. Per its API doc, after holds the id of the type
 * to follow or the word FIRST.
 */
package com.ralvetro.qacoverage.rest.topic.link.type.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTopicLinkTypeData", description = "Move TopicLinkType Data Model")
public class MoveTopicLinkTypeData {
    @ApiModelProperty(position = 1, value = "UUID || FIRST",example = "UUID || FIRST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveTopicLinkTypeData(String after) {
        this.after = after;
    }
    public MoveTopicLinkTypeData() {
    }
}
