/*
 * Holds how Cypress test outcomes map to status records. It covers four outcomes (pass, fail,
 * skipped and pending) and keeps an id and a display title for each, all as plain strings.
 * JenkinsConnectionData and JenkinsConnectionRequestData each carry one instance as an optional
 * field that stays null until its setter is called. The class only stores values and neither
 * checks nor converts anything.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import io.swagger.annotations.ApiModelProperty;

public class JenkinsConnectionCypressConfigurationData {
    @ApiModelProperty(position = 1 , value = " passStatusId" , example ="passStatusId" )
    private String passStatusId ;
    /**
     * The title fields are flagged READ_ONLY only in the generated API description. Their public
     * setters still assign whatever they receive.
     */
    @ApiModelProperty(position = 2 , value = "passStatusTitle ; READ ONLY" , example=  "passStatusTitle ; READ ONLY",accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String passStatusTitle;
    /**
     * The id fields are documented as UUIDs, but they are typed String and nothing here parses or
     * checks their format. Any text, null or an empty string is stored as given.
     */
    @ApiModelProperty(position = 3 , value = "failStatusId : UUID " , example =  "UUID  " )
    private String failStatusId ;
    @ApiModelProperty(position = 4 , value = "failStatusTitle; READ ONLY" , example="failStatusTitle ; READ ONLY" ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String failStatusTitle;

    @ApiModelProperty(position = 5 , value = "skippedStatusId : UUID " , example =  "UUID  " )
    private String skippedStatusId ;
    @ApiModelProperty(position = 6 , value = "skippedStatusTitle " , example="skippedStatusTitle  " ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String skippedStatusTitle;
    @ApiModelProperty(position = 7 , value = "pendingStatusId : UUID " , example =  "UUID  " )
    private String pendingStatusId ;
    @ApiModelProperty(position = 8 , value = "pendingStatusTitle " , example="pendingStatusTitle  " ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String pendingStatusTitle;
    public String getPassStatusId() {
        return passStatusId;
    }

    public String getSkippedStatusId() {
        return skippedStatusId;
    }

    public void setSkippedStatusId(String skippedStatusId) {
        this.skippedStatusId = skippedStatusId;
    }

    public String getSkippedStatusTitle() {
        return skippedStatusTitle;
    }

    public void setSkippedStatusTitle(String skippedStatusTitle) {
        this.skippedStatusTitle = skippedStatusTitle;
    }

    public String getPendingStatusId() {
        return pendingStatusId;
    }

    public void setPendingStatusId(String pendingStatusId) {
        this.pendingStatusId = pendingStatusId;
    }

    public String getPendingStatusTitle() {
        return pendingStatusTitle;
    }

    public void setPendingStatusTitle(String pendingStatusTitle) {
        this.pendingStatusTitle = pendingStatusTitle;
    }

    public void setPassStatusId(String passStatusId) {
        this.passStatusId = passStatusId;
    }

    public String getPassStatusTitle() {
        return passStatusTitle;
    }

    public void setPassStatusTitle(String passStatusTitle) {
        this.passStatusTitle = passStatusTitle;
    }

    public String getFailStatusId() {
        return failStatusId;
    }

    public void setFailStatusId(String failStatusId) {
        this.failStatusId = failStatusId;
    }

    public String getFailStatusTitle() {
        return failStatusTitle;
    }

    public void setFailStatusTitle(String failStatusTitle) {
        this.failStatusTitle = failStatusTitle;
    }

    /**
     * Arguments go in pairs in the outcome order pass, fail, skipped, pending, with each id before
     * its title. All eight are Strings, so swapping two still compiles and silently stores, for
     * example, a skipped id in the pending slot.
     */
    public JenkinsConnectionCypressConfigurationData(String passStatusId, String passStatusTitle, String failStatusId, String failStatusTitle,String skippedStatusId, String skippedStatusTitle, String pendingStatusId, String pendingStatusTitle) {
        this.passStatusId = passStatusId;
        this.passStatusTitle = passStatusTitle;
        this.failStatusId = failStatusId;
        this.failStatusTitle = failStatusTitle;
        this.skippedStatusId =skippedStatusId;
        this.skippedStatusTitle =skippedStatusTitle;
        this.pendingStatusId =pendingStatusId;
        this.pendingStatusTitle =pendingStatusTitle;
    }
    /**
     * Leaves all eight fields null, so values arrive only through the setters.
     */
    public JenkinsConnectionCypressConfigurationData() {
    }
}
