/*
 * Pairs a status, given by statusId and its status label, with an int count held in
 * editedTopicsNb. An instance is built in one step through the three-argument constructor, or
 * built empty and filled through setters.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicEditStatusData {
    @ApiModelProperty(position = 1, value = "statusId", example = "statusId")
    String statusId;
    @ApiModelProperty(position = 2, value = "status", example = "status")
    String status;
    @ApiModelProperty(position = 3, value = "editedTopicsNb", example = "editedTopicsNb")
    int editedTopicsNb;

    public TopicEditStatusData(String statusId, String status, int editedTopicsNb) {
        this.statusId = statusId;
        this.status = status;
        this.editedTopicsNb = editedTopicsNb;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getEditedTopicsNb() {
        return editedTopicsNb;
    }

    public void setEditedTopicsNb(int editedTopicsNb) {
        this.editedTopicsNb = editedTopicsNb;
    }

    /**
     * Leaves both Strings null and editedTopicsNb at 0 until the setters run.
     */
    public TopicEditStatusData() {
    }
}
