/*
 * Pairs an account's current package with the packages offered next, a trial flag and a user
 * count, for an upgrade response. Every field is a reference type left null until set, including
 * the Boolean and Integer. The list is stored as passed, so the caller and this object share it.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageData;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class AccountUpgradePackagesData {
    @ApiModelProperty(position = 1, value = "activePackage", example = "activePackage")
    AccountPackageData activePackage;
    @ApiModelProperty(position = 2, value = "nextPackages", example = "nextPackages")
    List<AccountPackageData> nextPackages;
    @ApiModelProperty(position = 3, value = "isTrial", example = "isTrial")
    Boolean isTrial;
    @ApiModelProperty(position = 4, value = "accountUsersNb", example = "accountUsersNb")
    Integer accountUsersNb;

    public AccountUpgradePackagesData() {
    }

    /**
     * Omits nextPackages, which stays null; use the four-argument constructor or setNextPackages
     * to supply it.
     */
    public AccountUpgradePackagesData(AccountPackageData activePackage, Boolean isTrial, Integer accountUsersNb) {
        this.activePackage = activePackage;
        this.isTrial = isTrial;
        this.accountUsersNb = accountUsersNb;
    }

    public AccountUpgradePackagesData(AccountPackageData activePackage, List<AccountPackageData> nextPackages, Boolean isTrial, Integer accountUsersNb) {
        this.activePackage = activePackage;
        this.nextPackages = nextPackages;
        this.isTrial = isTrial;
        this.accountUsersNb = accountUsersNb;
    }

    /**
     * Null when unset; unboxing it to an int throws NullPointerException.
     */
    public Integer getAccountUsersNb() {
        return accountUsersNb;
    }

    public void setAccountUsersNb(Integer accountUsersNb) {
        this.accountUsersNb = accountUsersNb;
    }

    /**
     * Accessor names give a bean property called isTrial, matching the field.
     */
    public Boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Boolean trial) {
        isTrial = trial;
    }

    public AccountPackageData getActivePackage() {
        return activePackage;
    }

    public void setActivePackage(AccountPackageData activePackage) {
        this.activePackage = activePackage;
    }

    public List<AccountPackageData> getNextPackages() {
        return nextPackages;
    }

    public void setNextPackages(List<AccountPackageData> nextPackages) {
        this.nextPackages = nextPackages;
    }
}
