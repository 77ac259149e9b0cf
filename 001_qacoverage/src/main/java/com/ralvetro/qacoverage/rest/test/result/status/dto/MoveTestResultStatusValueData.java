/*
 * Carries one string, after, as the body of a move request. The docs describe the value as a UUID
 * or FIRST; this class stores it without interpreting it.
 */
package com.ralvetro.qacoverage.rest.test.result.status.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTestResultValueData", description = "Move Test result Value Data Model")
public class MoveTestResultStatusValueData {

    @ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveTestResultStatusValueData(String after) {
        this.after = after;
    }
    /**
     * Leaves after null until setAfter fills it.
     */
    public MoveTestResultStatusValueData() {

    }
}
