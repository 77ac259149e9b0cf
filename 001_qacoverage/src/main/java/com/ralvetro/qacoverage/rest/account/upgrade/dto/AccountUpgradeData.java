/*
 * Carries the figures shown for an account upgrade: new prices, an estimated charge, an end date
 * and the days remaining. Prices and the charge are plain strings, so no parsing, currency or
 * rounding happens here. An instance is filled either by the six-argument constructor or by the
 * empty constructor followed by setters.
 */
package com.ralvetro.qacoverage.rest.account.upgrade.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class AccountUpgradeData {
    @ApiModelProperty(position = 1, value = "annualPrice", example = "annualPrice")
    private String newAnnualPrice;
    @ApiModelProperty(position = 1, value = "newPerpetualPrice", example = "newPerpetualPrice")
    private String newPerpetualPrice;
    @ApiModelProperty(position = 2, value = "monthlyPrice", example = "monthlyPrice")
    private String newMonthlyPrice;
    @ApiModelProperty(position = 3, value = "estimatedCharge", example = "estimatedCharge")
    private String estimatedCharge;
    /**
     * The annotation only documents the expected date text; the field is a java.util.Date, so
     * converting to and from that text is left to whatever serializer handles the bean.
     */
    @ApiModelProperty(position = 4, value = "yyyy-MM-dd", example = "yyyy-MM-dd")
    private Date endDate;
    /**
     * Read-only applies to the API documentation only, since the setter and constructor still
     * assign it. As a primitive long it holds 0, not null, when never set.
     */
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "remainingDays", example = "remainingDays ; READ ONLY")
    long remainingDays;

    public long getRemainingDays() {
        return remainingDays;
    }

    public String getNewPerpetualPrice() {
        return newPerpetualPrice;
    }

    public void setNewPerpetualPrice(String newPerpetualPrice) {
        this.newPerpetualPrice = newPerpetualPrice;
    }

    public void setRemainingDays(long remainingDays) {
        this.remainingDays = remainingDays;
    }

    public String getNewAnnualPrice() {
        return newAnnualPrice;
    }

    public void setNewAnnualPrice(String newAnnualPrice) {
        this.newAnnualPrice = newAnnualPrice;
    }

    public String getNewMonthlyPrice() {
        return newMonthlyPrice;
    }

    public void setNewMonthlyPrice(String newMonthlyPrice) {
        this.newMonthlyPrice = newMonthlyPrice;
    }

    public String getEstimatedCharge() {
        return estimatedCharge;
    }

    public void setEstimatedCharge(String estimatedCharge) {
        this.estimatedCharge = estimatedCharge;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Parameters arrive as annual, perpetual, monthly but are assigned in another order; each
     * still goes to its same-named field, so callers must pass prices in parameter order.
     */
    public AccountUpgradeData(String newAnnualPrice, String  newPerpetualPrice, String newMonthlyPrice, String estimatedCharge, Date endDate, long remainingDays) {
        this.newPerpetualPrice = newPerpetualPrice;
        this.newAnnualPrice = newAnnualPrice;
        this.newMonthlyPrice = newMonthlyPrice;
        this.estimatedCharge = estimatedCharge;
        this.endDate = endDate;
        this.remainingDays = remainingDays;
    }

    /**
     * Leaves every reference field null and remainingDays at 0 until setters run.
     */
    public AccountUpgradeData() {
    }
}
