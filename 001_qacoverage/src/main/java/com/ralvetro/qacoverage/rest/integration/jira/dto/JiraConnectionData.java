/*
 * Moves Jira connection details between the REST layer and the JiraConnection entity. Clients fill
 * the writable fields: name, description, connection type, authorization type, server url,
 * username and api token. The entity constructor builds a response by copying only the id, name,
 * description and authorization type, and it derives hasProjectConnections.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotEmpty;

@ApiModel(value = "JiraConnectionData", description = "Jira connection data")
public class JiraConnectionData {

    @ApiModelProperty(position = 1,
            value = "name",
            example = "connection 1  ")
    @NotEmpty
    private String name;

    @ApiModelProperty(position = 2,
            value = "description",
            example = "description ")
    private String description;

    /**
     * Marked read-only for the API docs. The entity constructor never sets url, code or
     * instanceAvatar, so they stay null unless a setter is called.
     */
    @ApiModelProperty(position = 3,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "url",
            example = "url ; READ ONLY ")
    private String url;


    @ApiModelProperty(position = 4,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "code",
            example = "code ; READ ONLY ")
    private String code;


    @ApiModelProperty(position = 5,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "id",
            example = "id ; READ ONLY ")
    private String id;

    @ApiModelProperty(position = 6,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY,
            value = "instanceAvatar",
            example = "instanceAvatar ; READ ONLY ")
    private String instanceAvatar;


    /**
     * This is a free-form string: the documented values are CLOUD or SERVER, but nothing here
     * checks them.
     */
    @ApiModelProperty(position = 7,
            value = "connectionType",
            example = "CLOUD || SERVER")
    private String connectionType;

    /**
     * Copied verbatim from the entity. JiraIssueData compares the entity's value with
     * JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name(), so the exact spelling matters.
     */
    @ApiModelProperty(position = 8,
            value = "authorizationType",
            example = "JIRA_3LO_AUTH || JIRA_BASIC_AUTH")
    private String authorizationType;

    /**
     * serverUrl, username and apiToken are only filled through setters. The entity constructor
     * leaves them null, so a response built from an entity never echoes them back.
     */
    @ApiModelProperty(position = 9,
            value = "serverUrl",
            example = "https://atlassian.com")
    private String serverUrl;

    @ApiModelProperty(position = 10,
            value = "username",
            example = "username")
    private String username;

    @ApiModelProperty(position = 11,
            value = "apiToken",
            example = "apiToken ")
    private String apiToken;

    /**
     * Derived, not copied: it is true exactly when the entity has at least one
     * JiraConnectionProject.
     */
    @ApiModelProperty(position = 11,
            value = "apiToken",
            example = "apiToken ")
    private boolean hasProjectConnections;

    /**
     * The no-arg constructor lets a framework create the bean first and then fill it through the
     * setters.
     */
    public JiraConnectionData() {
    }

    public String getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    /**
     * The entity's id must be non-null, since toString is called on it directly.
     */
    public JiraConnectionData(JiraConnection jiraConnection) {
        this.id = jiraConnection.getId().toString();
        this.name = jiraConnection.getName();
        this.description = jiraConnection.getDescription();
        this.authorizationType = jiraConnection.getAuthorizationType();
        // A null project collection and an empty one both give false; for example, a connection
        // with two projects gives true.
        if (jiraConnection.getJiraConnectionProject() != null && jiraConnection.getJiraConnectionProject().size() > 0)
            this.hasProjectConnections = true;
        else this.hasProjectConnections = false;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstanceAvatar() {
        return instanceAvatar;
    }

    public void setInstanceAvatar(String instanceAvatar) {
        this.instanceAvatar = instanceAvatar;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isHasProjectConnections() {
        return hasProjectConnections;
    }

    public void setHasProjectConnections(boolean hasProjectConnections) {
        this.hasProjectConnections = hasProjectConnections;
    }
}
