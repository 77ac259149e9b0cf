/*
 * Describes one assignee of a topic field: the row id, the user id, the full name and the avatar
 * path. The generated docs mark all four properties read-only. The two-argument constructor fills
 * only the display pair, and the four-argument one fills everything.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TopicFieldAssigneeData", description = " TopicFieldAssigneeData Model")
public class TopicFieldAssigneeData {


    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID", example = "UUID ; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "userId", example = "UUID ; READ ONLY")
    String userId;

    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Full Name", example = "Jane Roe; READ ONLY")
    String fullName;

    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "avatarPath", example = "avatarPath ; READ ONLY")
    String avatarPath;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Sets only fullName and avatarPath, so id and userId stay null. Callers that need the
     * identifiers must use the four-argument constructor or the setters.
     */
    public TopicFieldAssigneeData(String fullName, String avatarPath) {
        this.fullName = fullName;
        this.avatarPath = avatarPath;
    }

    public TopicFieldAssigneeData(String id, String userId, String fullName, String avatarPath) {
        this.id = id;
        this.userId = userId;
        this.fullName = fullName;
        this.avatarPath = avatarPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /**
     * Leaves all four fields null for setter-based filling.
     */
    public TopicFieldAssigneeData() {
    }
}
