/*
 * Describes an Azure DevOps connection for the REST API, with Swagger annotations that set field
 * order, examples and which fields the docs show as read-only. Only name carries a @NotEmpty
 * validation rule; the other fields may be null.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotEmpty;

@ApiModel(value = "AzureDevopsConnectionData", description = "AzureDevops connection data")
public class AzureDevopsConnectionData {
    /**
     * The read-only mark applies to the API docs only; the public setter can still fill this
     * field.
     */
    @ApiModelProperty(
            position = 1,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "id", example = "id ; READ ONLY ")
    private String id;
    @ApiModelProperty(
            position = 2,
            value = "name", example = "connection 1  ")
    @NotEmpty
    private String name;
    @ApiModelProperty(
            position = 3,
            value = "description", example = "description ")
    private String description;
    /**
     * Neither constructor sets this field, so it stays null unless setAuthorizationCode is called.
     */
    @ApiModelProperty(
            position = 4,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "authorizationCode", example = "authorizationCode ; READ ONLY ")
    private String authorizationCode;

    /**
     * Kept as a plain string; no URL format check is applied here.
     */
    @ApiModelProperty(
            position = 5,
            value = "serverUrl", example = "https://atlassian.com")
    private String serverUrl;

    @ApiModelProperty(
            position = 6,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "instanceAvatar", example = "instanceAvatar ; READ ONLY ")
    private String instanceAvatar;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getInstanceAvatar() {
        return instanceAvatar;
    }

    public void setInstanceAvatar(String instanceAvatar) {
        this.instanceAvatar = instanceAvatar;
    }

    public AzureDevopsConnectionData(String id, @NotEmpty String name, String description, String serverUrl, String instanceAvatar) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.serverUrl = serverUrl;
        this.instanceAvatar = instanceAvatar;
    }

    /**
     * Leaves all fields null, for callers that fill the object through setters.
     */
    public AzureDevopsConnectionData() {

    }
}
