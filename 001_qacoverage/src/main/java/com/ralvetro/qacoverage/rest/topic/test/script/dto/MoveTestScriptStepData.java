/*
 * Request body for moving one test-script step. stepId names the step to move, and after is
 * documented as either the UUID of the step to place it behind or the word FIRST.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTestScriptStepData", description = "Move TestScriptStep Data Model")
public class MoveTestScriptStepData {

    @ApiModelProperty(position = 1, value = "UUID || FIRST",
            example = "UUID || FIRST")
    String after;

    @ApiModelProperty(position = 2, value = "stepId : UUID",
            example = "stepId")
    String stepId;

    public MoveTestScriptStepData(String after, String stepId) {
        this.after = after;
        this.stepId = stepId;
    }

    /**
     * Lets an empty instance be created and then filled through the setters.
     */
    public MoveTestScriptStepData() {

    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

}
