/*
 * Describes one topic folder as a tree node: its id, the ids of its child nodes and a nested
 * TopicFolderDetailsData holding the title and item counts. The constructor and setChildren store
 * the given list reference and do not copy it, so later changes to that list show through
 * getChildren.
 */
package com.ralvetro.qacoverage.rest.topic.folder.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicFolderData", description = "Topic Folder Data Model")
public class TopicFolderData {
    /**
     * Marked read-only in the API docs, so clients see the id but are not expected to send it.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY",
        example = "UUID  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "childern [uuid,uuid..]",
        example = "childern [uuid,uuid..]")
    List<String> children;

    @ApiModelProperty(position = 3, value = "data", example = "data")
    TopicFolderDetailsData data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    public TopicFolderDetailsData getData() {
        return data;
    }

    public void setData(TopicFolderDetailsData data) {
        this.data = data;
    }

    public TopicFolderData(String id, List<String> children, TopicFolderDetailsData data) {
        this.id = id;
        this.children = children;
        this.data = data;
    }

    public TopicFolderData() {
    }
}
