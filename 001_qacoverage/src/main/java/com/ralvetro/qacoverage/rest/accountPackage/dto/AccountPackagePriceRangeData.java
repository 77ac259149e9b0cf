/*
 * Describes one pricing tier: a range of user counts from minUsersNumber to maxUsersNumber, with a
 * monthly and an annual price. Prices are Strings and the bounds are nullable Integers. Nothing
 * here checks that min does not exceed max, or that tiers in one package do not overlap. The tier
 * instances live inside AccountPackageData.priceRanges and AccountPackagePriceRangeDataList.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModelProperty;

public class AccountPackagePriceRangeData {
    @ApiModelProperty(position = 1, value = "UUID; READ ONLY", example = "UUID; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "minUsersNumber", example = "minUsersNumber")
    Integer minUsersNumber;
    @ApiModelProperty(position = 3, value = "maxUsersNumber", example = "maxUsersNumber")

    Integer maxUsersNumber;
    @ApiModelProperty(position = 4, value = "monthlyPrice", example = "monthlyPrice")
    String monthlyPrice;
    /**
     * The read-only note appears only in the description text. accessMode is not set, so the
     * generated schema does not flag this property as read-only.
     */
    @ApiModelProperty(position = 5, value = "annualPrice; READ ONLY", example = "annualPrice; READ ONLY")
    String annualPrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }

    public String getAnnualPrice() {
        return annualPrice;
    }

    public void setAnnualPrice(String annualPrice) {
        this.annualPrice = annualPrice;
    }

    public Integer getMinUsersNumber() {
        return minUsersNumber;
    }

    public void setMinUsersNumber(Integer minUsersNumber) {
        this.minUsersNumber = minUsersNumber;
    }



    public Integer getMaxUsersNumber() {
        return maxUsersNumber;
    }

    public void setMaxUsersNumber(Integer maxUsersNumber) {
        this.maxUsersNumber = maxUsersNumber;
    }

    /**
     * The parameter order differs from the field order: monthlyPrice comes second, before the user
     * bounds. A positional call must follow this signature, for example (id, "10", 1, 5, "100")
     * for a tier of 1 to 5 users at 10 monthly and 100 annually.
     */
    public AccountPackagePriceRangeData(String id, String monthlyPrice, Integer minUsersNumber, Integer maxUsersNumber, String annualPrice) {
        this.id = id;
        this.monthlyPrice = monthlyPrice;
        this.minUsersNumber = minUsersNumber;
        this.maxUsersNumber = maxUsersNumber;
        this.annualPrice = annualPrice;
    }

    /**
     * Leaves every field null for setter-based population.
     */
    public AccountPackagePriceRangeData() {

    }
}
