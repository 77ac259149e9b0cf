/*
 * Converts a project read from Azure DevOps into the shape returned to the client by copying four
 * values from the native answer object. All four are marked read-only in the API docs, since the
 * client only receives them.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One Azure DevOps project as shown to the client: id, name, web URL and team image URL.
 */
@ApiModel(value = "AzureDevopsProjectData", description = "Azure DevOps Project Data Model")
public class AzureDevopsProjectData {

    /**
     * Azure DevOps' own project id, kept as the string it sent rather than as a UUID of this
     * application.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id ; READ ONLY", example = "id")
    private String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "name ; READ ONLY", example = "name")
    private String name;

    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "url ; READ ONLY", example = "url")
    private String url;

    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "defaultTeamImageUrl ; READ ONLY", example = "defaultTeamImageUrl")
    private String defaultTeamImageUrl;

    /**
     * No-argument form for serialization; every field starts null.
     */
    public AzureDevopsProjectData() {

    }

    /**
     * Copies the values of the project read from Azure DevOps; url and defaultTeamImageUrl are
     * the ones the API service filled in (null when it did not).
     */
    public AzureDevopsProjectData(AzureDevopsProjectNativeDTO nativeAzureProject) {
        // nativeAzureProject must not be null. Each value is copied as is, with no trimming or
        // checks, so a null member stays null.
        this.id = nativeAzureProject.getId();
        this.name = nativeAzureProject.getName();
        this.url = nativeAzureProject.getUrl();
        this.defaultTeamImageUrl = nativeAzureProject.getDefaultTeamImageUrl();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDefaultTeamImageUrl() {
        return defaultTeamImageUrl;
    }

    public void setDefaultTeamImageUrl(String defaultTeamImageUrl) {
        this.defaultTeamImageUrl = defaultTeamImageUrl;
    }
}
