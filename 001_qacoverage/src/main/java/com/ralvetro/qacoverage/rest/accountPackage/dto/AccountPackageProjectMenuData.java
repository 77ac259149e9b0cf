/*
 * Carries a change request for the project menus linked to a package, as one list of menu ids to
 * add and one to remove. The class only holds the two lists. Overlap between them, duplicates,
 * null lists and id format are all left to whatever code consumes the request.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageProjectMenuData ", description = "AccountPackageProjectMenuData   Model")
public class AccountPackageProjectMenuData {
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectMenuIdsToAdd;
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectMenuIdsToRemove;

    public List<String> getProjectMenuIdsToAdd() {
        return projectMenuIdsToAdd;
    }

    public void setProjectMenuIdsToAdd(List<String> projectMenuIdsToAdd) {
        this.projectMenuIdsToAdd = projectMenuIdsToAdd;
    }

    public List<String> getProjectMenuIdsToRemove() {
        return projectMenuIdsToRemove;
    }

    public void setProjectMenuIdsToRemove(List<String> projectMenuIdsToRemove) {
        this.projectMenuIdsToRemove = projectMenuIdsToRemove;
    }
    /**
     * Stores both lists by reference without copying or validating them. Either list may be null.
     */
    public AccountPackageProjectMenuData(List<String> projectMenuIdsToAdd, List<String> projectMenuIdsToRemove) {
        this.projectMenuIdsToAdd = projectMenuIdsToAdd;
        this.projectMenuIdsToRemove = projectMenuIdsToRemove;
    }

    public AccountPackageProjectMenuData() {
    }
}
