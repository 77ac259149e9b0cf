/*
 * Describes one user selected by a sprint filter: an id, a userId, and a full name and avatar path
 * that the docs mark read-only. It is the element type of the selected-users list in
 * SprintFilterData.
 */
package com.ralvetro.qacoverage.rest.sprint.filter.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The API docs list this class under the model name given here, not under the class name.
 */
@ApiModel(value = "ProjectUserData", description = "Project User Data Model")
public class SprintFilterUserData {

    /**
     * Unlike fullName and avatarPath, id and userId carry no read-only mode in the docs.
     */
    @ApiModelProperty(position = 1, value = "id", example = "id :UUID ")
    String id;

    @ApiModelProperty(position = 2, value = "userId", example = "userId :UUID ")
    String userId;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fullName ; READ ONLY", example = "fullName ; READ ONLY ")
    String fullName;

    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "userAvatarPath ; READ ONLY", example = "userAvatarPath ; READ ONLY ")
    String avatarPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Takes id, userId, fullName and avatarPath in that order; since all four are Strings, a
     * swapped pair still compiles.
     */
    public SprintFilterUserData(String id, String userId, String fullName, String avatarPath) {
        this.id = id;
        this.userId = userId;
        this.fullName = fullName;
        this.avatarPath = avatarPath;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public SprintFilterUserData() {
    }

}
