/*
 * Request body for adding one topic to a sprint: topicId names the topic by UUID, and after gives
 * its place as another topic's UUID or the word FIRST or LAST, per the Swagger description. Its
 * after field takes the same form as MoveSprintTopicData's, so both requests state positions the
 * same way.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "SprintTopicPostData",description = "Add Sprint Topic Data Model")
public class SprintTopicPostData {

    @ApiModelProperty(position = 1,value = "UUID ", example = "UUID ")
    String topicId;

    @ApiModelProperty(position = 2,value = "UUID ||FIRST ||LAST ", example = "UUID ||FIRST||LAST ")
    String after;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public SprintTopicPostData(String topicId, String after) {
        this.topicId = topicId;
        this.after = after;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public SprintTopicPostData() {
    }
}
