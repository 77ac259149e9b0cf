/*
 * Holds one price band of an on-premise account package, covering a user count range from
 * minUsersNumber to maxUsersNumber with a perpetual price and an annual price. Prices are strings
 * and the bounds are boxed Integer values, so any of them may be null. No check here keeps the
 * minimum at or below the maximum.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModelProperty;

public class OnPremiseAccountPackagePriceRangeData {
    @ApiModelProperty(position = 1, value = "UUID; READ ONLY", example = "UUID; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "minUsersNumber", example = "minUsersNumber")
    Integer minUsersNumber;

    @ApiModelProperty(position = 3, value = "maxUsersNumber", example = "maxUsersNumber")
    Integer maxUsersNumber;

    @ApiModelProperty(position = 4, value = "perpetualPrice", example = "perpetualPrice")
    String perpetualPrice;

    /**
     * Documented as read-only in the API model, yet inside this class both setAnnualPrice and the
     * constructor assign it.
     */
    @ApiModelProperty(position = 5, value = "annualPrice; READ ONLY", example = "annualPrice; READ ONLY")
    String annualPrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPerpetualPrice() {
        return perpetualPrice;
    }

    public void setPerpetualPrice(String perpetualPrice) {
        this.perpetualPrice = perpetualPrice;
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
     * The arguments come in a different order from the fields: perpetual price precedes the user
     * bounds, and annual price comes last. For example, (id, "900", 1, 10, "300") gives
     * minUsersNumber 1, maxUsersNumber 10, perpetualPrice "900" and annualPrice "300".
     */
    public OnPremiseAccountPackagePriceRangeData(String id, String perpetualPrice, Integer minUsersNumber, Integer maxUsersNumber, String annualPrice) {
        this.id = id;
        this.perpetualPrice = perpetualPrice;

        this.minUsersNumber = minUsersNumber;
        this.maxUsersNumber = maxUsersNumber;
        this.annualPrice = annualPrice;
    }

    public OnPremiseAccountPackagePriceRangeData() {
    }
}
