/*
 * Wraps the ProjectData entries selected for an account package, together with a separately stored
 * total. The total is not computed from projects.size(), so the builder must keep the two in step.
 * The entries reuse the project DTO type rather than a package-specific one.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import com.ralvetro.qacoverage.rest.project.dto.ProjectData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedProjectData", description = "AccountPackageSelectedProjectData   Model")
public class AccountPackageSelectedProjectDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "projectDatas", example = "projectDatas")
    private List<ProjectData> projects;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Stores the count and the list reference as given.
     */
    public AccountPackageSelectedProjectDataList(int total, List<ProjectData> projects) {
        this.total = total;
        this.projects = projects;
    }

    public List<ProjectData> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectData> projects) {
        this.projects = projects;
    }

    /**
     * Leaves total at 0 and projects null.
     */
    public AccountPackageSelectedProjectDataList() {

    }
}
