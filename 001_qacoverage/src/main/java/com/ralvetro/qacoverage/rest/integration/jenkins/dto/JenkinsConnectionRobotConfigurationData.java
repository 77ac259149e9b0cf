/*
 * Holds how Robot test outcomes map to status records, with an id and a display title for pass and
 * fail only. The Katalon and Cypress variants cover four outcomes each. It fills the Robot slot of
 * JenkinsConnectionData and JenkinsConnectionRequestData, which stays null there until set.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import io.swagger.annotations.ApiModelProperty;

public class JenkinsConnectionRobotConfigurationData {

    @ApiModelProperty(position = 1 , value = " passStatusId" , example ="passStatusId" )

    private String passStatusId ;
    /**
     * READ_ONLY on the title fields only changes the generated API description. The setters still
     * assign any value.
     */
    @ApiModelProperty(position = 2 , value = "passStatusTitle ; READ ONLY" , example=  "passStatusTitle ; READ ONLY",accessMode = ApiModelProperty.AccessMode.READ_ONLY)

    private String passStatusTitle;
    @ApiModelProperty(position = 3 , value = "failStatusId : UUID " , example =  "UUID  " )
    private String failStatusId ;
    @ApiModelProperty(position = 4 , value = "failStatusTitle; READ ONLY" , example="failStatusTitle ; READ ONLY" ,accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String failStatusTitle;


    public String getPassStatusId() {
        return passStatusId;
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
     * The order is pass id, pass title, fail id, fail title. All four are Strings, so a swapped
     * pair still compiles silently.
     */
    public JenkinsConnectionRobotConfigurationData(String passStatusId, String passStatusTitle, String failStatusId, String failStatusTitle ) {
        this.passStatusId = passStatusId;
        this.passStatusTitle = passStatusTitle;
        this.failStatusId = failStatusId;
        this.failStatusTitle = failStatusTitle;
    }
    /**
     * Leaves all four fields null until the setters run.
     */
    public JenkinsConnectionRobotConfigurationData() {
    }
}
