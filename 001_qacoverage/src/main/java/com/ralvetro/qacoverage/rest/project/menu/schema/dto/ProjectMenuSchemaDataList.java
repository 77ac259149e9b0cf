/*
 * Pairs a list of schema summaries with a separate total count. Nothing ties total to the list's
 * size, so a producer may report more results than the list holds.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ProjectMenuSchemaDataList", description = "Project Menu Schema Data List Model")
public class ProjectMenuSchemaDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "projectMenuSchemas", example = "projectMenuSchemas")
    List<ProjectMenuSchemaData> projectMenuSchemas;

    /**
     * Stores the given list reference as is; a null list is accepted.
     */
    public ProjectMenuSchemaDataList(int total, List<ProjectMenuSchemaData> projectMenuSchemas) {
        this.total = total;
        this.projectMenuSchemas = projectMenuSchemas;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ProjectMenuSchemaData> getProjectMenuSchemas() {
        return projectMenuSchemas;
    }

    public void setProjectMenuSchemas(List<ProjectMenuSchemaData> projectMenuSchemas) {
        this.projectMenuSchemas = projectMenuSchemas;
    }

    /**
     * Leaves total at 0 and the list null.
     */
    public ProjectMenuSchemaDataList() {
    }
}
