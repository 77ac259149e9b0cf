/*
 * Describes one user's membership in a project: the project and user ids, the user's full name and
 * avatar path, and the name and id of the user's role in that project. It is a plain holder with
 * accessors, and ProjectUserRoleData groups lists of these under a role. Swagger positions run 1,
 * 2, 3, 5, 6, 7, so generated docs list the properties in that order.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@ApiModel(value = "ProjectUserData", description = "Project User Data Model")
public class ProjectUserData {
    /**
     * Marked read only in the docs, while userId at position 2 is writable.
     */
    @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "projectId : UUID", example = "UUID ; READ ONLY")
    String projectId; 

    @ApiModelProperty(position = 2, value = "userId", example = "userId :UUID ")
    String userId;
    
    @ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "userFullName ; READ ONLY", example = "userFullName ; READ ONLY ")
    String userFullName;

    @ApiModelProperty(position = 5, accessMode = AccessMode.READ_ONLY, value = "userAvatarPath ; READ ONLY", example = "userAvatarPath ; READ ONLY ")
    String userAvatarPath;
    
    /**
     * Role name and role id are independent fields; nothing here checks that they refer to the
     * same role.
     */
    @ApiModelProperty(position = 6, value = "userProjectRoleName", example = "userProjectRoleName ; READ ONLY")
    String userProjectRoleName;

    @ApiModelProperty(position = 7, value = "userProjectRoleId", example = "userProjectRoleId")
    String userProjectRoleId;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserAvatarPath() {
        return userAvatarPath;
    }

    public void setUserAvatarPath(String userAvatarPath) {
        this.userAvatarPath = userAvatarPath;
    }

    public String getUserProjectRoleName() {
        return userProjectRoleName;
    }

    public void setUserProjectRoleName(String userProjectRoleName) {
        this.userProjectRoleName = userProjectRoleName;
    }

    public String getUserProjectRoleId() {
        return userProjectRoleId;
    }
    
    public void setUserProjectRoleId(String userProjectRoleId) {
        this.userProjectRoleId = userProjectRoleId;
    }


    /**
     * Assigns all six fields in parameter order, keeping any nulls; role name comes before role id
     * and both are strings, so swapping them at a call site still compiles.
     */
    public ProjectUserData(
		String projectId,
		String userId,
		String userFullName,
		String userAvatarPath,
        String userProjectRoleName,
        String userProjectRoleId
	) {
		super();
		this.projectId = projectId;
		this.userId = userId;
		this.userFullName = userFullName;
		this.userAvatarPath = userAvatarPath;
		this.userProjectRoleName = userProjectRoleName;
        this.userProjectRoleId = userProjectRoleId;

	}

    /**
     * Empty form, every field null, for filling through setters.
     */
    public ProjectUserData() {

    }
}
