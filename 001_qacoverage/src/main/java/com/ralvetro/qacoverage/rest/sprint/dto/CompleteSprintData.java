/*
 * Carries the counts of completed and incompleted topics when a sprint is completed, together with
 * where the remaining topics go. The Swagger description lets nextSprintId hold either a sprint id
 * or the word BACKLOG. Getters, setters and a no-argument constructor let a JSON mapper build and
 * read it.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CompleteSprintData",description = "Complete Sprint Data Model")
public class CompleteSprintData {

    @ApiModelProperty(position = 1, value = "completedTopics", example = "completedTopics")
    int completedTopicsNb;

    @ApiModelProperty(position = 2, value = "incompletedTopics", example = "incompletedTopics")
    int incompletedTopicsNb;

    @ApiModelProperty(position = 3, value = "nextSprintId || BACKLOG", example = "nextSprintId|| BACKLOG")
    String nextSprintId;

    public CompleteSprintData(int completedTopicsNb, int incompletedTopicsNb, String nextSprintId) {
        this.completedTopicsNb = completedTopicsNb;
        this.incompletedTopicsNb = incompletedTopicsNb;
        this.nextSprintId = nextSprintId;
    }

    /**
     * Leaves nextSprintId null, for results that name no destination for the remaining topics.
     */
    public CompleteSprintData(int completedTopicsNb, int incompletedTopicsNb) {
        this.completedTopicsNb = completedTopicsNb;
        this.incompletedTopicsNb = incompletedTopicsNb;
    }

    public int getCompletedTopicsNb() {
        return completedTopicsNb;
    }

    public void setCompletedTopicsNb(int completedTopicsNb) {
        this.completedTopicsNb = completedTopicsNb;
    }

    public int getIncompletedTopicsNb() {
        return incompletedTopicsNb;
    }

    public void setIncompletedTopicsNb(int incompletedTopicsNb) {
        this.incompletedTopicsNb = incompletedTopicsNb;
    }

    public String getNextSprintId() {
        return nextSprintId;
    }

    public void setNextSprintId(String nextSprintId) {
        this.nextSprintId = nextSprintId;
    }

    /**
     * Needed by mappers that create the object first and then fill it through setters; both counts
     * start at 0.
     */
    public CompleteSprintData() {
    }
}
