/*
 * Wraps the project menu schema entries selected for an account package, together with a
 * separately stored total. The total is not computed from the list, so the builder must set both.
 * Menus are represented by the shared ProjectMenuSchemaData type.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import com.ralvetro.qacoverage.rest.project.menu.schema.dto.ProjectMenuSchemaData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedProjectMenuDataList", description = "AccountPackageSelectedProjectMenuDataList   Model")
public class AccountPackageSelectedProjectMenuDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "projectRole ", example = "projectRole ")
    private List<ProjectMenuSchemaData> projectMenus;

    /**
     * The parameter named projectMenuSchemaData is stored in the projectMenus field, which the
     * getProjectMenus and setProjectMenus accessors expose.
     */
    public AccountPackageSelectedProjectMenuDataList(int total, List<ProjectMenuSchemaData> projectMenuSchemaData) {
        this.total = total;
        this.projectMenus = projectMenuSchemaData;
    }

    /**
     * Leaves total at 0 and projectMenus null.
     */
    public AccountPackageSelectedProjectMenuDataList() {

    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ProjectMenuSchemaData> getProjectMenus() {
        return projectMenus;
    }

    public void setProjectMenus(List<ProjectMenuSchemaData> projectMenus) {
        this.projectMenus = projectMenus;
    }
}
