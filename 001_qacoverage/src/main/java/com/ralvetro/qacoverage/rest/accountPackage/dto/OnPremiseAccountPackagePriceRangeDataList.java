/*
 * Pairs a total count with a list of price range records, in the same shape as
 * OnPremiseAccountPackageDataList. Both fields are private and reached only through the accessors.
 * The total is stored apart from the list, so it need not match the list size. The empty
 * constructor leaves total at 0 and the list null.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageSelectedProjectRoleData", description = "AccountPackagePriceRangeDataListAccountPackagePriceRangeDataList   Model")
public class OnPremiseAccountPackagePriceRangeDataList {
    @ApiModelProperty(position = 1, value = "total ", example = "total ")
    private int total;
    @ApiModelProperty(position = 2, value = "priceRanges ", example = "priceRanges")
    private List<OnPremiseAccountPackagePriceRangeData> priceRanges;

    public OnPremiseAccountPackagePriceRangeDataList(int total, List<OnPremiseAccountPackagePriceRangeData> priceRanges) {
        this.total = total;
        this.priceRanges = priceRanges;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<OnPremiseAccountPackagePriceRangeData> getPriceRanges() {
        return priceRanges;
    }

    public void setPriceRanges(List<OnPremiseAccountPackagePriceRangeData> priceRanges) {
        this.priceRanges = priceRanges;
    }

    public OnPremiseAccountPackagePriceRangeDataList() {
    }
}
