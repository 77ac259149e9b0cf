/*
 * Wraps a list of price ranges with a separately stored total count. The fields are private and
 * reachable only through the accessors. The total is not derived from the list, so whoever builds
 * the instance must set both consistently, for example total 3 with three tiers.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedProjectRoleData", description = "AccountPackagePriceRangeDataListAccountPackagePriceRangeDataList   Model")
public class AccountPackagePriceRangeDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "priceRanges ", example = "priceRanges")
    private List<AccountPackagePriceRangeData> priceRanges;

    /**
     * Stores both arguments as given. The list is kept by reference, so later changes to it by the
     * caller show through.
     */
    public AccountPackagePriceRangeDataList(int total, List<AccountPackagePriceRangeData> priceRanges) {
        this.total = total;
        this.priceRanges = priceRanges;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AccountPackagePriceRangeData> getPriceRanges() {
        return priceRanges;
    }

    public void setPriceRanges(List<AccountPackagePriceRangeData> priceRanges) {
        this.priceRanges = priceRanges;
    }

    /**
     * Leaves total at 0 and priceRanges null.
     */
    public AccountPackagePriceRangeDataList() {

    }
}
