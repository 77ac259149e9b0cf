/*
 * Wraps the project roles selected for an account package, each as a UserRoleData, together with a
 * separately stored total. The total is not computed from projectRoles.size(), so the builder must
 * keep the two in step.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import com.ralvetro.qacoverage.rest.user.role.dto.UserRoleData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedProjectRoleData", description = "AccountPackageSelectedProjectRoleData   Model")
public class AccountPackageSelectedProjectRoleDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "projectRole ", example = "projectRole ")
    private List<UserRoleData> projectRoles;

    /**
     * Stores the count and the list reference as given, without copying.
     */
    public AccountPackageSelectedProjectRoleDataList(int total, List<UserRoleData> projectRoles) {
        this.total = total;
        this.projectRoles = projectRoles;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<UserRoleData> getProjectRoles() {
        return projectRoles;
    }

    public void setProjectRoles(List<UserRoleData> projectRoles) {
        this.projectRoles = projectRoles;
    }

    /**
     * Leaves total at 0 and projectRoles null.
     */
    public AccountPackageSelectedProjectRoleDataList() {

    }
}
