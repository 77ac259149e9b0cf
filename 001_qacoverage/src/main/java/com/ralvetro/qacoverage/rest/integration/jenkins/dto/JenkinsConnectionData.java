/*
 * Describes one Jenkins connection: its id, name and description, server URL and login fields, two
 * tokens, automation framework and job type, an avatar, and three optional framework-specific
 * status mappings. The Robot, Katalon and Cypress configuration objects start null and are set
 * only through their setters, because neither constructor takes them. A full constructor fills the
 * flat fields, and a short one fills only the id, naming, webhook token, avatar and displayed
 * username. Nothing here checks or links the fields; for example, automationFramework is a free
 * string and is not compared with which configuration object is set.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import com.ralvetro.qacoverage.rest.avatar.dto.AvatarData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "JenkinsConnectionData" , description = "JenkinsConnection Data Model")

public class JenkinsConnectionData {


    /**
     * The id is documented as a read-only UUID, but it is a plain String with a public setter. The
     * READ_ONLY mark affects only the generated API description.
     */
    @ApiModelProperty(position = 1,value = "id : UUID ; READ ONLY" ,example = "UUID ; READ ONLY", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(position = 2,value = "name" ,example = "name")
    private String name;

    @ApiModelProperty(position = 3,value = "description" ,example = "description")
    private String description;


    @ApiModelProperty(position = 4,value = "serverUrl" ,example = "serverUrl")
    private String serverUrl;

    @ApiModelProperty(position = 5,value = "username" ,example = "username")
    private String username;


    @ApiModelProperty(position = 7,value = "displayedUsername" ,example = "displayedUsername")
    private String displayedUsername;

    @ApiModelProperty(position = 8,value = "webhookToken" ,example = "webhookToken")
    private String webhookToken;

    @ApiModelProperty(position = 9,value = "apiToken" ,example = "apiToken")
    private String apiToken;




    @ApiModelProperty(position = 10, value = "automationFramework", example = "automationFramework")
    private String automationFramework;


    @ApiModelProperty(position = 11,value = "jobType" ,example = "jobType")
    private String jobType;
    /**
     * The avatar is held by reference: getAvatar returns the same AvatarData instance that was
     * stored, not a copy.
     */
    @ApiModelProperty(position = 12,value = "avatarKey" ,example = "avatarKey")
    private AvatarData avatar;

    @ApiModelProperty(position = 13,value = "jenkinsConnectionRobotConfigurationData" ,example = "jenkinsConnectionRobotConfigurationData")
    private JenkinsConnectionRobotConfigurationData jenkinsConnectionRobotConfigurationData =null;


    @ApiModelProperty(position = 14,value = "jenkinsConnectionKatalonConfigurationData" ,example = "jenkinsConnectionRobotConfigurationData")
    private JenkinsConnectionKatalonConfigurationData jenkinsConnectionKatalonConfigurationData =null;

    @ApiModelProperty(position = 15,value = "JenkinsConnectionCypressConfigurationData" ,example = "JenkinsConnectionCypressConfigurationData")
    private JenkinsConnectionCypressConfigurationData jenkinsConnectionCypressConfigurationData =null;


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

    public JenkinsConnectionRobotConfigurationData getJenkinsConnectionRobotConfigurationData() {
        return jenkinsConnectionRobotConfigurationData;
    }

    public void setJenkinsConnectionRobotConfigurationData(JenkinsConnectionRobotConfigurationData jenkinsConnectionRobotConfigurationData) {
        this.jenkinsConnectionRobotConfigurationData = jenkinsConnectionRobotConfigurationData;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public JenkinsConnectionKatalonConfigurationData getJenkinsConnectionKatalonConfigurationData() {
        return jenkinsConnectionKatalonConfigurationData;
    }

    public void setJenkinsConnectionKatalonConfigurationData(JenkinsConnectionKatalonConfigurationData jenkinsConnectionKatalonConfigurationData) {
        this.jenkinsConnectionKatalonConfigurationData = jenkinsConnectionKatalonConfigurationData;
    }

    public JenkinsConnectionCypressConfigurationData getJenkinsConnectionCypressConfigurationData() {
        return jenkinsConnectionCypressConfigurationData;
    }

    public void setJenkinsConnectionCypressConfigurationData(JenkinsConnectionCypressConfigurationData jenkinsConnectionCypressConfigurationData) {
        this.jenkinsConnectionCypressConfigurationData = jenkinsConnectionCypressConfigurationData;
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

    public String getWebhookToken() {
        return webhookToken;
    }

    public void setWebhookToken(String webhookToken) {
        this.webhookToken = webhookToken;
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

    public void setAvatar(AvatarData avatar) {
        this.avatar = avatar;
    }

    /**
     * Sets the ten string fields and the avatar in this parameter order. Since most parameters are
     * Strings, passing webhookToken and apiToken in swapped positions still compiles and stores
     * each in the other's field. The three configuration objects stay null.
     */
    public JenkinsConnectionData(String id, String name, String description, String serverUrl, String username, String displayedUsername, String webhookToken, String apiToken, String automationFramework, String jobType, AvatarData avatar ) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.serverUrl = serverUrl;
        this.username = username;
        this.displayedUsername = displayedUsername;
        this.webhookToken = webhookToken;
        this.apiToken = apiToken;
        this.automationFramework = automationFramework;
        this.jobType = jobType;
        this.avatar = avatar ;
    }



    /**
     * The parameter order differs from the long constructor: webhookToken comes before avatar and
     * displayedUsername comes last. serverUrl, username, apiToken, automationFramework and jobType
     * stay null, so their getters return null on an object built this way.
     */
    public JenkinsConnectionData(String id, String name, String description, String webhookToken, AvatarData avatar, String displayedUsername ) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.webhookToken = webhookToken;
        this.displayedUsername = displayedUsername;
        this.avatar = avatar ;
    }

    /**
     * Leaves every field null, so values arrive only through the setters.
     */
    public JenkinsConnectionData() {
    }
}
