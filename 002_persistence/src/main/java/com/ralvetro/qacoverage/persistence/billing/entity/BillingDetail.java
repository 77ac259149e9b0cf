/*
 * JPA entity mapped to qacoverage_billing_detail that holds an address as TEXT and a VAT string,
 * linked one-to-one to an account through FK_Account_Id. It carries data only, with plain getters
 * and setters over the fields.
 */
package com.ralvetro.qacoverage.persistence.billing.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * The billing address and VAT number of an account. This table holds the account's foreign key.
 */
@Entity(name = "qacoverage_billing_detail")
public class BillingDetail extends AbstractEntity {

    /**
     * The TEXT column definition replaces the default 255-character string mapping, so long
     * addresses fit.
     */
    @Column(name = "address", columnDefinition = "TEXT")
    private String address;

    @Column(name = "vat")
    private String vat;

    /**
     * Lazy one-to-one: the account may be fetched only on first access, which needs an open
     * persistence context.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public BillingDetail() {
    }

    /**
     * Leaves the account unset; set it before saving.
     */
    public BillingDetail(String address, String vat) {
        this.address = address;
        this.vat = vat;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
