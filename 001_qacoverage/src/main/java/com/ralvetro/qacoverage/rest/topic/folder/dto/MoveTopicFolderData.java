/*
 * Request body for moving a topic folder: after names the new position and parentFolderId names
 * the destination parent. Both are kept as plain strings, with no parsing or checks in this class.
 */
package com.ralvetro.qacoverage.rest.topic.folder.dto;

import io.swagger.annotations.ApiModelProperty;

public class MoveTopicFolderData {
    /**
     * Per its API doc, after holds either a folder UUID or the word FIRST.
     */
    @ApiModelProperty(position = 1  , value  = "UUID || FIRST",example = "UUID || FIRST")
    String after;

    @ApiModelProperty(position = 2  , value  = "parentFolderId : UUID or null",example = "parentFolderId or null")
    String parentFolderId;

    public MoveTopicFolderData(String after, String parentFolderId) {
        this.after = after;
        this.parentFolderId = parentFolderId;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public MoveTopicFolderData() {
    }
}
