/*
 * Sprint settings attached to a menu schema: a read-only id, a default sprint length and a list of
 * working days, all kept as strings. Because the length is a string, any unit or numeric check has
 * to happen wherever the value is read; this class only stores it.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ProjectMenuSchemaSprintSettingData {
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id; READ_ONLY", example = "id; READ_ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "defaultSprintLength", example = "defaultSprintLength")
    String defaultSprintLength;
    @ApiModelProperty(position = 3, value = "workingDays", example = "workingDays")
    List<String> workingDays;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefaultSprintLength() {
        return defaultSprintLength;
    }

    /**
     * Leaves every field null; defaultSprintLength is a String, so there is no numeric default.
     */
    public ProjectMenuSchemaSprintSettingData() {
    }

    public ProjectMenuSchemaSprintSettingData(String id, String defaultSprintLength, List<String> workingDays) {
        this.id = id;
        this.defaultSprintLength = defaultSprintLength;
        this.workingDays = workingDays;
    }

    public List<String> getWorkingDays() {
        return workingDays;
    }

    public void setWorkingDays(List<String> workingDays) {
        this.workingDays = workingDays;
    }

    public void setDefaultSprintLength(String defaultSprintLength) {
        this.defaultSprintLength = defaultSprintLength;
    }
}
