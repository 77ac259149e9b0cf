/*
 * Request body for moving a topic inside a sprint; its single after field, per its Swagger
 * description, holds a topic UUID or the word FIRST or LAST to mark the new position.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveSprintTopicData",description = "Move Sprint Topic Data Model")
public class MoveSprintTopicData {

    @ApiModelProperty(position = 1,value = "UUID || FIRST || LAST", example = "UUID || FIRST || LAST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveSprintTopicData(String after) {
        this.after = after;
    }
    public MoveSprintTopicData(){
    }
}
