/*
 * Groups an account's current on-premise package with the packages it could move to, plus a trial
 * flag and a user count. All four fields are package-private wrapper or reference types, so each
 * can be null when unset. The list is kept by reference through the constructor and setter, so
 * later changes to the caller's list show through getNextPackages.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackageData;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class AccountUpgradeOnPremisePackagesData {
    @ApiModelProperty(position = 1, value = "activePackage", example = "activePackage")
    OnPremiseAccountPackageData activePackage;
    @ApiModelProperty(position = 2, value = "nextPackages", example = "nextPackages")
    List<OnPremiseAccountPackageData> nextPackages;
    @ApiModelProperty(position = 3, value = "isTrial", example = "isTrial")
    Boolean isTrial;
    @ApiModelProperty(position = 4, value = "accountUsersNb", example = "accountUsersNb")
    Integer accountUsersNb;

    public AccountUpgradeOnPremisePackagesData() {
    }

    /**
     * Leaves nextPackages null, so readers must handle a missing list, not an empty one.
     */
    public AccountUpgradeOnPremisePackagesData(OnPremiseAccountPackageData activePackage, Boolean isTrial, Integer accountUsersNb) {
        this.activePackage = activePackage;
        this.isTrial = isTrial;
        this.accountUsersNb = accountUsersNb;
    }

    public AccountUpgradeOnPremisePackagesData(OnPremiseAccountPackageData activePackage, List<OnPremiseAccountPackageData> nextPackages, Boolean isTrial, Integer accountUsersNb) {
        this.activePackage = activePackage;
        this.nextPackages = nextPackages;
        this.isTrial = isTrial;
        this.accountUsersNb = accountUsersNb;
    }

    /**
     * Returns an Integer that may be null; unboxing it to int would throw NullPointerException.
     */
    public Integer getAccountUsersNb() {
        return accountUsersNb;
    }

    public void setAccountUsersNb(Integer accountUsersNb) {
        this.accountUsersNb = accountUsersNb;
    }

    /**
     * The getIsTrial and setIsTrial pair exposes a bean property named isTrial, matching the field
     * name.
     */
    public Boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Boolean trial) {
        isTrial = trial;
    }

    public OnPremiseAccountPackageData getActivePackage() {
        return activePackage;
    }

    public void setActivePackage(OnPremiseAccountPackageData activePackage) {
        this.activePackage = activePackage;
    }

    public List<OnPremiseAccountPackageData> getNextPackages() {
        return nextPackages;
    }

    public void setNextPackages(List<OnPremiseAccountPackageData> nextPackages) {
        this.nextPackages = nextPackages;
    }
}
