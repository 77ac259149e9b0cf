/*
 * JPA entity describing how an account pays: a payment-method string, a recurrence flag, the
 * account and creating user, and an optional one-to-one block of Stripe API data. The Stripe data
 * owns the foreign key and this side cascades every operation to it.
 */
package com.ralvetro.qacoverage.persistence.billing.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_billing_payment_method")
public class BillingPaymentMethod extends AbstractEntity {

    @Column(name = "payment_method")
    private String paymentMethod;

    /**
     * Primitive boolean, so it is false unless set.
     */
    @Column(name = "is_recurrent")
    private boolean isRecurrent;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id")
    private User createdBy;

    /**
     * Inverse side: the foreign key lives in BillingStripeApiData.billingPaymentMethod, so that
     * field must also be set for the link to persist. Cascade ALL saves and deletes the data with
     * this method, and orphanRemoval deletes the old data row when the reference is replaced or
     * cleared.
     */
    @OneToOne(mappedBy = "billingPaymentMethod", cascade = CascadeType.ALL, orphanRemoval = true)
    private BillingStripeApiData billingStripeApiData;

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isRecurrent() {
        return isRecurrent;
    }

    public void setRecurrent(boolean recurrent) {
        isRecurrent = recurrent;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Leaves billingStripeApiData null; attach it afterwards through the setter and the owning
     * side.
     */
    public BillingPaymentMethod(String paymentMethod, boolean isRecurrent, Account account, User createdBy) {
        this.paymentMethod = paymentMethod;
        this.isRecurrent = isRecurrent;
        this.account = account;
        this.createdBy = createdBy;
    }

    public BillingStripeApiData getBillingStripeApiData() {
        return billingStripeApiData;
    }

    public void setBillingStripeApiData(BillingStripeApiData billingStripeApiData) {
        this.billingStripeApiData = billingStripeApiData;
    }

    /**
     * No-arg constructor required by JPA when loading rows.
     */
    public BillingPaymentMethod() { }
}
