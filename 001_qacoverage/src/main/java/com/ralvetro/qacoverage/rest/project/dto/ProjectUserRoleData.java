/*
 * Groups the users assigned to one project role: the role's id and name plus a list of
 * ProjectUserData entries. Each entry also carries its own role id and name, and nothing here
 * checks that they match the group's.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ProjectUserRoleData {

    @ApiModelProperty(position = 1, value = "userProjectRoleId", example = "userProjectRoleId")
    String userProjectRoleId;

    @ApiModelProperty(position = 2, value = "userProjectRoleName", example = "userProjectRoleName ; READ ONLY")
    String userProjectRoleName;

    /**
     * Stored by reference; the setter and constructor keep the caller's list, so later changes to
     * it show through getAssignedUsers.
     */
    @ApiModelProperty(position = 3, value = "assignedUsers", example = "assignedUsers ; READ ONLY")
    List<ProjectUserData> assignedUsers;

    public String getUserProjectRoleId() {
        return userProjectRoleId;
    }

    public void setUserProjectRoleId(String userProjectRoleId) {
        this.userProjectRoleId = userProjectRoleId;
    }

    public String getUserProjectRoleName() {
        return userProjectRoleName;
    }

    public void setUserProjectRoleName(String userProjectRoleName) {
        this.userProjectRoleName = userProjectRoleName;
    }

    public List<ProjectUserData> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(List<ProjectUserData> assignedUsers) {
         this.assignedUsers = assignedUsers;
    }

    public ProjectUserRoleData(
		String userProjectRoleId,
		String userProjectRoleName,
		List<ProjectUserData> assignedUsers
	) {
		super();
		this.userProjectRoleId = userProjectRoleId;
		this.userProjectRoleName = userProjectRoleName;
		this.assignedUsers = assignedUsers;
	}

    /**
     * Leaves all three fields null, including the list.
     */
    public ProjectUserRoleData() {}
    
}
