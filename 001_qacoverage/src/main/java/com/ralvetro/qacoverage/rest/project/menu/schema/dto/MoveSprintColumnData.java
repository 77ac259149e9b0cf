/*
 * Holds the id of the column a sprint column should be placed after, as an unchecked string.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * Move request for a sprint column: the id of the column it is to follow.
 */
public class MoveSprintColumnData {
    /**
     * Neither format nor existence is checked here; null when the request omits it.
     */
    @ApiModelProperty(position = 1, value = "UUID", example = "UUID")
    String after;

    public MoveSprintColumnData(String after) {
        this.after = after;
    }

    public MoveSprintColumnData() {
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }
}
