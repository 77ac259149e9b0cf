/*
 * Binds the three connection details a client sends to test whether a Jenkins server can be
 * reached with them.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body of the Jenkins connection check: only what is needed to reach the server.
 */
@ApiModel(value = "JenkinsCheckConnectionRequestData" , description = "Jenkins Check Connection Request Data Model")
public class JenkinsCheckConnectionRequestData {

    /**
     * Taken as given and not checked for form here; a trailing slash or a missing scheme passes
     * through.
     */
    @ApiModelProperty(position = 1,value = "serverUrl" ,example = "serverUrl")
    private String serverUrl;

    @ApiModelProperty(position = 2,value = "username" ,example = "username")
    private String username;

    /**
     * The token is held here as an ordinary string, so logging or echoing this object would show
     * it in full.
     */
    @ApiModelProperty(position = 3,value = "apiToken" ,example = "apiToken")
    private String apiToken;

    public JenkinsCheckConnectionRequestData() {
    }

    /**
     * Argument order is server URL, username, token; all three are strings, so swapped arguments
     * still compile.
     */
    public JenkinsCheckConnectionRequestData(String serverUrl, String username, String apiToken) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.apiToken = apiToken;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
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
}
