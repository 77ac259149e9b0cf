/*
 * One user-count band of standard pricing for a package, with a single price; AccountPackage keeps
 * these as child rows and returns them sorted by minUsersNb.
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

@Entity(name = "qacoverage_account_package_price_range")
public class AccountPackagePriceRange extends AbstractEntity {

    /**
     * Non-null foreign key, so set the package, for instance through AccountPackage.addPriceRange,
     * before persisting.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Package_Id", nullable = false, insertable = true, updatable = true)
    private AccountPackage accountPackage;

    @Column(name = "price")
    private Double price;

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
     * Rounds the exact binary value of the stored double to two decimals with HALF_UP on each
     * read, so 9.999 reads as 10.0; a null price fails on unboxing.
     */
    public Double getPrice() {
        BigDecimal priceBD = new BigDecimal(price);
        BigDecimal roundPrice = priceBD.setScale(2, RoundingMode.HALF_UP);
        return roundPrice.doubleValue();
    }

    public void setPrice(Double price) {
        this.price = price;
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

    /**
     * Sets the back-reference but does not add the range to the package's list;
     * AccountPackage.addPriceRange does that.
     */
    public AccountPackagePriceRange(AccountPackage accountPackage, Double price, int minUsersNb, int maxUsersNb) {
        this.accountPackage = accountPackage;
        this.price = price;
        this.minUsersNb = minUsersNb;
        this.maxUsersNb = maxUsersNb;
    }

    public AccountPackagePriceRange(){

    }
}
