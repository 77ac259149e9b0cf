/*
 * Wraps a list of SprintTopicData with a total count. The total is stored apart from the list, and
 * nothing here keeps them in step: a total of 10 with a three-element list is kept as given.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "SprintTopicDataList",description = "Sprint Topic Data List Model")
public class SprintTopicDataList {

    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    @ApiModelProperty(position = 2,value = "sprintTopics", example = "sprintTopics")
    List<SprintTopicData> sprintTopics;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<SprintTopicData> getSprintTopics() {
        return sprintTopics;
    }

    public void setSprintTopics(List<SprintTopicData> sprintTopics) {
        this.sprintTopics = sprintTopics;
    }

    public SprintTopicDataList(int total, List<SprintTopicData> sprintTopics) {
        this.total = total;
        this.sprintTopics = sprintTopics;
    }
    public SprintTopicDataList(){

    }
}
