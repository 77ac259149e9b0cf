/*
 * Request body that adds and removes topics from a sprint in a single call, each list holding
 * topic UUIDs as strings. With no constructors declared, Java supplies the default one, and a list
 * left out of the JSON stays null, so readers must handle null as well as empty.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "SprintTopicPatchData",description = "Add Sprint Topic Data Model")
public class SprintTopicPatchData {

    @ApiModelProperty(position = 1,value = "UUID ", example = "UUID ")
    List<String> topicsToAdd;
    @ApiModelProperty(position = 2,value = "UUID ", example = "UUID ")
    List<String> topicsToRemove;

    public List<String> getTopicsToAdd() {
        return topicsToAdd;
    }

    public void setTopicsToAdd(List<String> topicsToAdd) {
        this.topicsToAdd = topicsToAdd;
    }

    public List<String> getTopicsToRemove() {
        return topicsToRemove;
    }

    public void setTopicsToRemove(List<String> topicsToRemove) {
        this.topicsToRemove = topicsToRemove;
    }
}
