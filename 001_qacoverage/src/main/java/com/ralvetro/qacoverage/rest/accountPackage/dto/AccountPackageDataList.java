/*
 * Wraps a list of account packages with a separate total count for list responses. The total is
 * stored independently of the list, so nothing here ties it to accountPackageDatas.size(). For
 * example, total 25 with a list of 10 entries is a valid instance, and the caller decides what the
 * count means.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="AccountPackageDataList", description="AccountPAckage Data Model")

public class AccountPackageDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")

    int total;

    @ApiModelProperty(position = 2, value = "accountPackageDatas", example = "accountPackageDatas")

    List<AccountPackageData> accountPackageDatas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AccountPackageData> getAccountPackageDatas() {
        return accountPackageDatas;
    }

    public void setAccountPackageDatas(List<AccountPackageData> accountPackageDatas) {
        this.accountPackageDatas = accountPackageDatas;
    }

    /**
     * Stores both arguments as given. The list is kept by reference.
     */
    public AccountPackageDataList(int total, List<AccountPackageData> accountPackageDatas) {
        this.total = total;
        this.accountPackageDatas = accountPackageDatas;
    }
    /**
     * Leaves total at 0 and the list null.
     */
    public AccountPackageDataList() {

    }
}
