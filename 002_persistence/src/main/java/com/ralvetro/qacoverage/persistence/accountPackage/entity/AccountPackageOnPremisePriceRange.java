/*
 * One user-count band of on-premise pricing for a package, with an annual and a perpetual price.
 * AccountPackage keeps these as child rows and sorts them by minUsersNb, and nothing in this class
 * checks that the minimum stays at or below the maximum.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_account_package_on_premise_price_range")
public class AccountPackageOnPremisePriceRange extends AbstractEntity {

    /**
     * Not nullable, so the range must be tied to a package, through the constructor or
     * AccountPackage.addOnPremisePriceRange, before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Package_Id", nullable = false, insertable = true, updatable = true)
    private AccountPackage accountPackage;

    @Column(name = "annual_price")
    private Double annualPrice;

    @Column(name = "perpetual_price")
    private Double perpetualPrice;

    @Column(name = "min_users_nb")
    private int minUsersNb;

    @Column(name = "max_users_nb")
    private int maxUsersNb;

    public AccountPackage getAccountPackage() {
        return accountPackage;
    }

    public void setAccountPackage(AccountPackage accountPackage) {
        this.accountPackage = accountPackage;
    }

    /**
     * Rounds on every read while the field keeps full precision. new BigDecimal(double) takes the
     * exact binary value and HALF_UP keeps two decimals, so 12.3456 reads as 12.35. A null price
     * throws NullPointerException on unboxing, and NaN or infinity throws NumberFormatException.
     */
    public Double getAnnualPrice() {
        BigDecimal priceBD = new BigDecimal(annualPrice);
        BigDecimal roundPrice = priceBD.setScale(2, RoundingMode.HALF_UP);
        return roundPrice.doubleValue();
    }

    public void setAnnualPrice(Double annualPrice) {
        this.annualPrice = annualPrice;
    }

    /**
     * Same two-decimal HALF_UP rounding as getAnnualPrice, applied to the perpetual price.
     */
    public Double getPerpetualPrice() {
        BigDecimal priceBD = new BigDecimal(perpetualPrice);
        BigDecimal roundPrice = priceBD.setScale(2, RoundingMode.HALF_UP);
        return roundPrice.doubleValue();
    }

    public void setPerpetualPrice(Double perpetualPrice) {
        this.perpetualPrice = perpetualPrice;
    }

    public int getMinUsersNb() {
        return minUsersNb;
    }

    public void setMinUsersNb(int minUsersNb) {
        this.minUsersNb = minUsersNb;
    }

    public int getMaxUsersNb() {
        return maxUsersNb;
    }

    public void setMaxUsersNb(int maxUsersNb) {
        this.maxUsersNb = maxUsersNb;
    }

    public AccountPackageOnPremisePriceRange(AccountPackage accountPackage, Double annualPrice, Double perpetualPrice, int minUsersNb, int maxUsersNb) {
        this.accountPackage = accountPackage;
        this.perpetualPrice = perpetualPrice;
        this.annualPrice = annualPrice;
        this.minUsersNb = minUsersNb;
        this.maxUsersNb = maxUsersNb;
    }

    public AccountPackageOnPremisePriceRange(){

    }
}
