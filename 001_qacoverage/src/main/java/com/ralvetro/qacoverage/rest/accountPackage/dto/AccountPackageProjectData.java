/*
 * Carries a change request for a package's project assignments as two id lists, one to add and one
 * to remove. Nothing here checks that an id appears in only one list, that ids are well-formed
 * UUIDs, or that the lists are non-null. The no-argument constructor leaves both lists null.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageProjectData", description = "AccountPackageProjectData   Model")
public class AccountPackageProjectData {
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectIdsToAdd;
    @ApiModelProperty(position = 1, value = "UUID list ", example = "UUID list")
    List<String> projectIdsToRemove;

    public List<String> getProjectIdsToAdd() {
        return projectIdsToAdd;
    }

    public void setProjectIdsToAdd(List<String> projectIdsToAdd) {
        this.projectIdsToAdd = projectIdsToAdd;
    }

    public List<String> getProjectIdsToRemove() {
        return projectIdsToRemove;
    }

    public void setProjectIdsToRemove(List<String> projectIdsToRemove) {
        this.projectIdsToRemove = projectIdsToRemove;
    }

    /**
     * Both lists are stored by reference. Passing an empty list and passing null are kept as
     * distinct values.
     */
    public AccountPackageProjectData(List<String> projectIdsToAdd, List<String> projectIdsToRemove) {
        this.projectIdsToAdd = projectIdsToAdd;
        this.projectIdsToRemove = projectIdsToRemove;
    }

    public AccountPackageProjectData() {
    }
}
