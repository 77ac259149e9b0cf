/*
 * Request body for adding users to an account: how many to add and whether an estimated charge
 * applies.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import io.swagger.annotations.ApiModelProperty;

public class AccountUpgradeUsersPostData {
    /**
     * Null when omitted, and no range check happens here, so zero or negative counts pass through
     * unchanged.
     */
    @ApiModelProperty(position = 1, value = "usersNbToAdd", example = "usersNbToAdd")
    private Integer usersNbToAdd;
    /**
     * True, false or null; callers must handle null before unboxing.
     */
    @ApiModelProperty(position = 2, value = "withEstimatedCharge", example = "withEstimatedCharge : true if upgrade is before endDate and with estimated charge")
    private Boolean withEstimatedCharge;

    public Integer getUsersNbToAdd() {
        return usersNbToAdd;
    }

    public void setUsersNbToAdd(Integer usersNbToAdd) {
        this.usersNbToAdd = usersNbToAdd;
    }

    public Boolean getWithEstimatedCharge() {
        return withEstimatedCharge;
    }

    public void setWithEstimatedCharge(Boolean withEstimatedCharge) {
        this.withEstimatedCharge = withEstimatedCharge;
    }
}
