/*
 * Pairs a list of account package records with a total count. The total is stored separately from
 * the list, so nothing here keeps it equal to the list's size. The empty constructor leaves total
 * at 0 and the list null.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageDataList", description = "AccountPAckage Data Model")
public class OnPremiseAccountPackageDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "accountPackageDatas", example = "accountPackageDatas")
    List<OnPremiseAccountPackageData> accountPackageDatas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<OnPremiseAccountPackageData> getAccountPackageDatas() {
        return accountPackageDatas;
    }

    public void setAccountPackageDatas(List<OnPremiseAccountPackageData> accountPackageDatas) {
        this.accountPackageDatas = accountPackageDatas;
    }

    /**
     * Both values are stored as given: the list reference is not copied and the total is not
     * derived from it.
     */
    public OnPremiseAccountPackageDataList(int total, List<OnPremiseAccountPackageData> accountPackageDatas) {
        this.total = total;
        this.accountPackageDatas = accountPackageDatas;
    }

    public OnPremiseAccountPackageDataList() {
    }
}
