/*
 * Pairs a column reference with an after position for a move request; both are plain strings,
 * documented as a UUID or null for the column and a UUID or FIRST for the position.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;

public class MoveSprintColumnStatusData {
    @ApiModelProperty(position = 1, value = "UUID || null", example = "UUID || null")
    String columnId;
    @ApiModelProperty(position = 2, value = "UUID ||FIRST ", example = "UUID ||FIRST")
    String after;

    public MoveSprintColumnStatusData(String columnId, String after) {
        this.columnId = columnId;
        this.after = after;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public MoveSprintColumnStatusData() {
    }
}
