/*
 * Holds a list of user id strings together with one project role id, so a single role id travels
 * with many users. The Swagger annotations order and describe the two properties for generated API
 * docs.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AssignProjectUserData", description = "Project User Data Model")
public class AssignProjectUserData {

    @ApiModelProperty(position = 1, value = "usersId", example = "usersId :UUID list")
    List<String> userIds;
    
    @ApiModelProperty(position = 2, value = "userProjectRoleId", example = "userProjectRoleId")
    String userProjectRoleId;

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }  

    public String getUserProjectRoleId() {
        return userProjectRoleId;
    }

    public void setUserProjectRoleId(String userProjectRoleId) {
        this.userProjectRoleId = userProjectRoleId;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through
     * getUserIds.
     */
    public AssignProjectUserData(List<String> userId, String userProjectRoleId) {
        this.userIds = userId;
        this.userProjectRoleId = userProjectRoleId;
    }

    public AssignProjectUserData() {

    }
}
