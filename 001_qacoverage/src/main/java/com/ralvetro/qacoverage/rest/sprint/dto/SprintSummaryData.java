/*
 * Summary counts for a sprint: completed topics, incompleted topics and the total. The three
 * numbers are independent fields and nothing here ties total to the other two, so passing 3, 2 and
 * 4 stores and returns exactly 3, 2 and 4.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "SprintSummaryData",description = "Sprint Summary Data Model")
public class SprintSummaryData {

    @ApiModelProperty(position = 1, value = "completedTopics", example = "completedTopics")
    int completedTopicsNb;

    @ApiModelProperty(position = 2, value = "incompletedTopics", example = "incompletedTopics")
    int incompletedTopicsNb;

    @ApiModelProperty(position = 3, value = "totalTopicsNb", example = "totalTopicsNb")
    int totalTopicsNb;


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

    public int getTotalTopicsNb() {
        return totalTopicsNb;
    }

    public void setTotalTopicsNb(int totalTopicsNb) {
        this.totalTopicsNb = totalTopicsNb;
    }

    /**
     * Arguments go completed, incompleted, total; all are ints, so a swapped order compiles
     * without any warning.
     */
    public SprintSummaryData(int completedTopicsNb, int incompletedTopicsNb, int totalTopicsNb) {
        this.completedTopicsNb = completedTopicsNb;
        this.incompletedTopicsNb = incompletedTopicsNb;
        this.totalTopicsNb = totalTopicsNb;
    }

    public SprintSummaryData() {
    }
}
