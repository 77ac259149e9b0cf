/*
 * Wraps AccountPackageSelectedUserRoleData entries with a separately stored total. The total is
 * not derived from userRoles.size(), so the builder must set both; for example, two entries with
 * one flagged as default would carry total 2.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedUserRoleDataList", description = "AccountPackageSelectedUserRoleDataList   Model")
public class AccountPackageSelectedUserRoleDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "projectDatas", example = "projectDatas")
    private List<AccountPackageSelectedUserRoleData> userRoles;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Stores the count and the list reference as given, without copying.
     */
    public AccountPackageSelectedUserRoleDataList(int total, List<AccountPackageSelectedUserRoleData> userRoles) {
        this.total = total;
        this.userRoles = userRoles;
    }

    public List<AccountPackageSelectedUserRoleData> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(List<AccountPackageSelectedUserRoleData> userRoles) {
        this.userRoles = userRoles;
    }

    /**
     * Leaves total at 0 and userRoles null.
     */
    public AccountPackageSelectedUserRoleDataList() {

    }
}
