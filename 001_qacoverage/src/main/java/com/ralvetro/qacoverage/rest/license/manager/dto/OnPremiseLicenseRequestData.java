/*
 * Holds a machine identifier and an account name as two mutable strings documented for Swagger;
 * with no declared constructor, the default one leaves both null until the setters run.
 */
package com.ralvetro.qacoverage.rest.license.manager.dto;

import io.swagger.annotations.ApiModelProperty;

public class OnPremiseLicenseRequestData {

    @ApiModelProperty(position = 1, value = "machineId", example = "machineId")
    String machineId;
    
    @ApiModelProperty(position = 2, value = "accountName", example = "accountName")
    String accountName;

    public String getMachineId() {
        return machineId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
    
    
}
