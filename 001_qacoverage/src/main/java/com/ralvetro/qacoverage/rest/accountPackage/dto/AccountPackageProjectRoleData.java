/*
 * Carries a change request for the project roles linked to a package, as one list of role ids to
 * add and one to remove. The class only holds the two lists. Overlap between them, duplicates,
 * null lists and id format are all left to whatever code consumes the request.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageProjectRoleData", description = "AccountPackageProjectRoleData   Model")
public class AccountPackageProjectRoleData {
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectRoleIdsToAdd;
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectRoleIdsToRemove;

    public List<String> getProjectRoleIdsToAdd() {
        return projectRoleIdsToAdd;
    }

    public void setProjectRoleIdsToAdd(List<String> projectRoleIdsToAdd) {
        this.projectRoleIdsToAdd = projectRoleIdsToAdd;
    }

    public List<String> getProjectRoleIdsToRemove() {
        return projectRoleIdsToRemove;
    }

    public void setProjectRoleIdsToRemove(List<String> projectRoleIdsToRemove) {
        this.projectRoleIdsToRemove = projectRoleIdsToRemove;
    }

    /**
     * Stores both lists by reference without copying or validating them. Either list may be null.
     */
    public AccountPackageProjectRoleData(List<String> projectRoleIdsToAdd, List<String> projectRoleIdsToRemove) {
        this.projectRoleIdsToAdd = projectRoleIdsToAdd;
        this.projectRoleIdsToRemove = projectRoleIdsToRemove;
    }

    public AccountPackageProjectRoleData() {
    }
}
