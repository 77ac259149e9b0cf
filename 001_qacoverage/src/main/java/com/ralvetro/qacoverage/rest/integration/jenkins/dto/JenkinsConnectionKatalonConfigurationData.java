/*
 * Holds how Katalon test outcomes map to status records. It covers four outcomes (pass, fail,
 * error and incomplete) and keeps an id and a display title for each as plain strings. Its layout
 * matches the Cypress configuration, with error and incomplete taking the places of skipped and
 * pending. JenkinsConnectionData and JenkinsConnectionRequestData each hold one as an optional
 * field that stays null until its setter is called. Nothing here checks or converts values.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import io.swagger.annotations.ApiModelProperty;

public class JenkinsConnectionKatalonConfigurationData {
    @ApiModelProperty(position = 1 , value = " passStatusId" , example ="passStatusId" )
    private String passStatusId ;
    @ApiModelProperty(position = 2 , value = "passStatusTitle ; READ ONLY" , example=  "passStatusTitle ; READ ONLY",accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String passStatusTitle;
    @ApiModelProperty(position = 3 , value = "failStatusId : UUID " , example =  "UUID  " )
    private String failStatusId ;
    @ApiModelProperty(position = 4 , value = "failStatusTitle; READ ONLY" , example="failStatusTitle ; READ ONLY" ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String failStatusTitle;

    /**
     * Like the other id fields, errorStatusId is documented as a UUID but stored as any String,
     * including null or empty.
     */
    @ApiModelProperty(position = 5 , value = "errorStatusId : UUID " , example =  "UUID  " )
    private String errorStatusId ;
    /**
     * READ_ONLY here changes only the generated API description. setErrorStatusTitle still assigns
     * any value passed in.
     */
    @ApiModelProperty(position = 6 , value = "errorStatusTitle " , example="errorStatusTitle  " ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String errorStatusTitle;
    @ApiModelProperty(position = 7 , value = "incompleteStatusId : UUID " , example =  "UUID  " )
    private String incompleteStatusId ;
    @ApiModelProperty(position = 8 , value = "incompleteStatusTitle " , example="incompleteStatusTitle  " ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String incompleteStatusTitle;



    /**
     * Each getter returns the stored value directly, which is null if neither the full constructor
     * nor the setter supplied it.
     */
    public String getPassStatusId() {
        return passStatusId;
    }

    public String getErrorStatusId() {
        return errorStatusId;
    }

    public void setErrorStatusId(String errorStatusId) {
        this.errorStatusId = errorStatusId;
    }

    public String getErrorStatusTitle() {
        return errorStatusTitle;
    }

    public void setErrorStatusTitle(String errorStatusTitle) {
        this.errorStatusTitle = errorStatusTitle;
    }

    public String getIncompleteStatusId() {
        return incompleteStatusId;
    }

    public void setIncompleteStatusId(String incompleteStatusId) {
        this.incompleteStatusId = incompleteStatusId;
    }

    public String getIncompleteStatusTitle() {
        return incompleteStatusTitle;
    }

    public void setIncompleteStatusTitle(String incompleteStatusTitle) {
        this.incompleteStatusTitle = incompleteStatusTitle;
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
     * Arguments go in pairs in the order pass, fail, error, incomplete, with each id before its
     * title. Since all eight are Strings, a swapped pair still compiles and lands in the wrong
     * field.
     */
    public JenkinsConnectionKatalonConfigurationData(String passStatusId, String passStatusTitle, String failStatusId, String failStatusTitle,String errorStatusId, String errorStatusTitle, String incompleteStatusId, String incompleteStatusTitle) {
        this.passStatusId = passStatusId;
        this.passStatusTitle = passStatusTitle;
        this.failStatusId = failStatusId;
        this.failStatusTitle = failStatusTitle;
        this.errorStatusId =errorStatusId;
        this.errorStatusTitle =errorStatusTitle;
        this.incompleteStatusId =incompleteStatusId;
        this.incompleteStatusTitle =incompleteStatusTitle;
    }
    /**
     * Leaves all eight fields null until the setters run.
     */
    public JenkinsConnectionKatalonConfigurationData() {
    }
}
