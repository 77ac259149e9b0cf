/*
 * Request body for creating a topic folder: the project it belongs to, an optional parent folder
 * and a title. All three are raw strings, and this class does no UUID parsing or validation.
 */
package com.ralvetro.qacoverage.rest.topic.folder.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TopicFolderPostData", description = "Topic Folder Add Data Model")
public class TopicFolderPostData {
    /**
     * Per its API doc, parentFolderId may be null; otherwise it is a UUID naming the parent
     * folder.
     */
    @ApiModelProperty(position = 1, value = "parentFolderId : UUID or null", example = "parentFolderId or null")
    String parentFolderId;

    @ApiModelProperty(position = 2, value = "projectId ; UUID", example = "projectId ; UUID")
    String projectId;

    @ApiModelProperty(position = 3, value = "title", example = "title")
    String title;


    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    /**
     * Arguments run parentFolderId, projectId, title, matching the field order.
     */
    public TopicFolderPostData(String parentFolderId, String projectId, String title) {
        this.parentFolderId = parentFolderId;
        this.projectId = projectId;
        this.title = title;
    }
    public TopicFolderPostData() {
    }
}
