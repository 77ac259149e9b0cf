/*
 * Describes one topic type attached to a sprint filter as it is returned to clients. It holds its
 * own id, a separate topicTypeId, a name and an avatar path. Objects are built whole through the
 * four-argument constructor, or built empty and then filled with setters.
 */
package com.ralvetro.qacoverage.rest.sprint.filter.dto;

import io.swagger.annotations.ApiModelProperty;

public class SprintFilterTopicTypeData {

    /**
     * Marked read-only in the API docs, like topicTypeId and avatarPath; only name is documented
     * without that mode.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = " UUID", example = "UUID ; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = " UUID", example = "UUID ; READ ONLY")
    String topicTypeId;

    @ApiModelProperty(position = 3, value = "name", example = "name ")
    String name;

    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "userAvatarPath ; READ ONLY", example = "userAvatarPath ; READ ONLY ")
    String avatarPath;

    /**
     * Arguments go in the order id, topicTypeId, name, avatarPath; all four are Strings, so
     * swapped values still compile.
     */
    public SprintFilterTopicTypeData(String id, String topicTypeId, String name, String avatarPath) {
        this.id = id;
        this.topicTypeId = topicTypeId;
        this.name = name;
        this.avatarPath = avatarPath;
    }

    public String getTopicTypeId() {
        return topicTypeId;
    }

    public void setTopicTypeId(String topicTypeId) {
        this.topicTypeId = topicTypeId;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SprintFilterTopicTypeData() {
    }

}
