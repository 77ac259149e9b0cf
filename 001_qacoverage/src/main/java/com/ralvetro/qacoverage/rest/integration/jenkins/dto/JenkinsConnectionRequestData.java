/*
 * Carries the same fields as JenkinsConnectionData except the id and the webhookToken. These are
 * name, description, server URL, username, API token, displayed username, automation framework,
 * job type, avatar, and the three optional Robot, Katalon and Cypress status mappings. The
 * constructor fills only the flat fields and the avatar, so the mappings stay null unless their
 * setters are called. The Swagger positions start at 2 and skip 8 and 9; they only set the display
 * order of properties in the generated description.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import com.ralvetro.qacoverage.rest.avatar.dto.AvatarData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "JenkinsConnectionData" , description = "JenkinsConnection Data Model")

public class JenkinsConnectionRequestData {




    @ApiModelProperty(position = 2,value = "name" ,example = "name")
    private String name;

    @ApiModelProperty(position = 3,value = "description" ,example = "description")
    private String description;


    @ApiModelProperty(position = 4,value = "serverUrl" ,example = "serverUrl")
    private String serverUrl;

    @ApiModelProperty(position = 5,value = "username" ,example = "username")
    private String username;


    /**
     * apiToken is at position 6 here, while JenkinsConnectionData puts it at 9. The two documented
     * models therefore list their shared fields in different orders.
     */
    @ApiModelProperty(position = 6,value = "apiToken" ,example = "apiToken")
    private String apiToken;

    @ApiModelProperty(position = 7,value = "displayedUsername" ,example = "displayedUsername")
    private String displayedUsername;




    /**
     * automationFramework and jobType are free-form Strings, and this class enforces no set of
     * accepted values.
     */
    @ApiModelProperty(position = 10, value = "automationFramework", example = "automationFramework")
    private String automationFramework;


    @ApiModelProperty(position = 11,value = "jobType" ,example = "jobType")
    private String jobType;

    /**
     * The avatar is stored by reference: getAvatar returns the same AvatarData instance that
     * setAvatar received.
     */
    @ApiModelProperty(position = 12,value = "avatarKey" ,example = "avatarKey")
    private AvatarData avatar;

    /**
     * There is one configuration field per framework, and all start null. Nothing here requires
     * that only the one matching automationFramework is set, so a request may carry several or
     * none.
     */
    @ApiModelProperty(position = 13,value = "jenkinsConnectionRobotConfigurationData" ,example = "jenkinsConnectionRobotConfigurationData")
    private JenkinsConnectionRobotConfigurationData jenkinsConnectionRobotConfigurationData =null;


    @ApiModelProperty(position = 14,value = "jenkinsConnectionKatalonConfigurationData" ,example = "jenkinsConnectionKatalonConfigurationData")
    private JenkinsConnectionKatalonConfigurationData jenkinsConnectionKatalonConfigurationData =null;

    @ApiModelProperty(position = 15,value = "JenkinsConnectionCypressConfigurationData" ,example = "JenkinsConnectionCypressConfigurationData")
    private JenkinsConnectionCypressConfigurationData jenkinsConnectionCypressConfigurationData =null;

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

    public JenkinsConnectionKatalonConfigurationData getJenkinsConnectionKatalonConfigurationData() {
        return jenkinsConnectionKatalonConfigurationData;
    }

    public void setJenkinsConnectionKatalonConfigurationData(JenkinsConnectionKatalonConfigurationData jenkinsConnectionKatalonConfigurationData) {
        this.jenkinsConnectionKatalonConfigurationData = jenkinsConnectionKatalonConfigurationData;
    }

    public JenkinsConnectionRobotConfigurationData getJenkinsConnectionRobotConfigurationData() {
        return jenkinsConnectionRobotConfigurationData;
    }

    public void setJenkinsConnectionRobotConfigurationData(JenkinsConnectionRobotConfigurationData jenkinsConnectionRobotConfigurationData) {
        this.jenkinsConnectionRobotConfigurationData = jenkinsConnectionRobotConfigurationData;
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

    public String getDisplayedUsername() {
        return displayedUsername;
    }

    public void setDisplayedUsername(String displayedUsername) {
        this.displayedUsername = displayedUsername;
    }



    public String getAutomationFramework() {
        return automationFramework;
    }

    public void setAutomationFramework(String automationFramework) {
        this.automationFramework = automationFramework;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }



    public AvatarData getAvatar() {
        return avatar;
    }

    public JenkinsConnectionCypressConfigurationData getJenkinsConnectionCypressConfigurationData() {
        return jenkinsConnectionCypressConfigurationData;
    }

    public void setJenkinsConnectionCypressConfigurationData(JenkinsConnectionCypressConfigurationData jenkinsConnectionCypressConfigurationData) {
        this.jenkinsConnectionCypressConfigurationData = jenkinsConnectionCypressConfigurationData;
    }

    public void setAvatar(AvatarData avatar) {
        this.avatar = avatar;
    }

    /**
     * Parameters follow a different order from JenkinsConnectionData's long constructor: here
     * apiToken comes before displayedUsername. Because most parameters are Strings, a misordered
     * call still compiles and stores values in the wrong fields. The configuration objects stay
     * null.
     */
    public JenkinsConnectionRequestData(String name, String description, String serverUrl, String username, String apiToken, String displayedUsername, String automationFramework, String jobType, AvatarData avatar ) {

        this.name = name;
        this.description = description;
        this.serverUrl = serverUrl;
        this.username = username;
        this.apiToken = apiToken;
        this.displayedUsername = displayedUsername;
        this.automationFramework = automationFramework;
        this.jobType = jobType;
        this.avatar = avatar ;
    }



    /**
     * Leaves every field null, so values arrive only through the setters.
     */
    public JenkinsConnectionRequestData() {
    }
}
