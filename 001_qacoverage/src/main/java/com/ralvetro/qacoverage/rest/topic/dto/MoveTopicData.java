/*
 * Carries the three inputs of a topic move request as a plain mutable bean described for Swagger:
 * a target position, a folder id and the ids of the topics to move. No field is validated, any of
 * them may be null, and the constructor keeps the caller's list itself rather than a copy.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "MoveTopicData", description = "Move Topic Data Model")
public class MoveTopicData {

    /**
     * The Swagger text says this holds either a UUID or the literal FIRST, but the class accepts
     * any string.
     */
    @ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
    String after;

    @ApiModelProperty(position = 2, value = "folderId : UUID", example = "folderId")
    String folderId;

    @ApiModelProperty(position = 3, value = "topicsIds", example = "topicsIds")
    List<String> topicsIds;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public MoveTopicData(String after, String folderId, List<String> topicsIds) {
        this.after = after;
        this.folderId = folderId;
        this.topicsIds = topicsIds;
    }

    public List<String> getTopicsIds() {
        return topicsIds;
    }

    public void setTopicsIds(List<String> topicsIds) {
        this.topicsIds = topicsIds;
    }

    public MoveTopicData() {
    }
}
