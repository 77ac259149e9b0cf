/*
 * Holds a single string, after, documented as either a UUID or the literal FIRST, to describe the
 * target position in a menu move request.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveProjectMenuItem", description = "MoveProjectMenuItem")
public class MoveProjectMenuItem {
    @ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveProjectMenuItem(String after) {
        this.after = after;
    }

    /**
     * Leaves after null until setAfter runs.
     */
    public MoveProjectMenuItem() {
    }
}
