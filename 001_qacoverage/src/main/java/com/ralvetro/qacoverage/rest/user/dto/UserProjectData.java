/*
 * Pairs a project id and name with a project role id and name for a user, using Lombok for
 * accessors and both constructors.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserProjectData {

    @ApiModelProperty(position = 1, value = "userProjectRoleId", example = "userProjectRoleId")
    String userProjectRoleId;

    @ApiModelProperty(position = 2, value = "userProjectRoleName", example = "userProjectRoleName ; READ ONLY")
    String userProjectRoleName;

    @ApiModelProperty(position = 3, value = "userProjectRoleId", example = "userProjectRoleId")
    String userProjectId;

    @ApiModelProperty(position = 4, value = "userProjectRoleName", example = "userProjectRoleName ; READ ONLY")
    String userProjectName;

}
