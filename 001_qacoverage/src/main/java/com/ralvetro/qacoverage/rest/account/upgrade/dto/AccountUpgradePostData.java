/*
 * Holds a client's request to upgrade to a package: the package id and two optional Boolean
 * switches.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import io.swagger.annotations.ApiModelProperty;

public class AccountUpgradePostData {
    @ApiModelProperty(position = 1, value = "packageId", example = "packageId")
    private String packageId;
    /**
     * The two-argument constructor does not set this, so it stays null unless
     * setWithActiveUsersOnly is called.
     */
    @ApiModelProperty(position = 2, value = "withActiveUsersOnly", example = "withActiveUsersOnly ")
    private Boolean withActiveUsersOnly;
    /**
     * A Boolean, so it can be true, false or null; callers testing it must handle null before
     * unboxing.
     */
    @ApiModelProperty(position = 3, value = "withEstimatedCharge", example = "withEstimatedCharge : true if upgrade is before endDate")
    private Boolean withEstimatedCharge;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Boolean getWithEstimatedCharge() {
        return withEstimatedCharge;
    }

    public void setWithEstimatedCharge(Boolean withEstimatedCharge) {
        this.withEstimatedCharge = withEstimatedCharge;
    }

    /**
     * Sets only the package id and charge flag.
     */
    public AccountUpgradePostData(String packageId, Boolean withEstimatedCharge) {
        this.packageId = packageId;
        this.withEstimatedCharge = withEstimatedCharge;
    }

    public Boolean getWithActiveUsersOnly() {
        return withActiveUsersOnly;
    }

    public void setWithActiveUsersOnly(Boolean withActiveUsersOnly) {
        this.withActiveUsersOnly = withActiveUsersOnly;
    }

    public AccountUpgradePostData() {
    }
}
