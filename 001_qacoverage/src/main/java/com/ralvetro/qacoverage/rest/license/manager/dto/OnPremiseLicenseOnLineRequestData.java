/*
 * Holds the three strings sent to activate a licence on-line as a plain mutable bean: a binder
 * builds it through the default constructor and the setters, and every field stays null until it
 * is set.
 */
package com.ralvetro.qacoverage.rest.license.manager.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * Input for on-line licence activation: the vendor account credentials and this server's machine
 * id. Nothing is validated here.
 */
public class OnPremiseLicenseOnLineRequestData {

    @ApiModelProperty(position = 1, value = "username", example = "username")
    String username;

    /**
     * Kept exactly as received; nothing in this class hashes, masks or checks it.
     */
    @ApiModelProperty(position = 2, value = "password", example = "password")
    String password;

    @ApiModelProperty(position = 3, value = "machineId", example = "machineId")
    String machineId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

}
