/*
 * Carries two lists of user role identifiers for an account package, one to add and one to remove.
 * Both are stored as the plain references passed to the setters or to the two-argument
 * constructor, so either may be null. The empty constructor leaves both null until the setters
 * run.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageUserRoleData", description = "AccountPackageUserRoleData   Model")
public class AccountPackageUserRoleData {
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> userRoleIdsToAdd;
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> userRoleIdsToRemove;

    public List<String> getUserRoleIdsToAdd() {
        return userRoleIdsToAdd;
    }

    public void setUserRoleIdsToAdd(List<String> userRoleIdsToAdd) {
        this.userRoleIdsToAdd = userRoleIdsToAdd;
    }

    public List<String> getUserRoleIdsToRemove() {
        return userRoleIdsToRemove;
    }

    public void setUserRoleIdsToRemove(List<String> userRoleIdsToRemove) {
        this.userRoleIdsToRemove = userRoleIdsToRemove;
    }

    public AccountPackageUserRoleData(List<String> userRoleIdsToAdd, List<String> userRoleIdsToRemove) {
        this.userRoleIdsToAdd = userRoleIdsToAdd;
        this.userRoleIdsToRemove = userRoleIdsToRemove;
    }

    public AccountPackageUserRoleData() {
    }
}
