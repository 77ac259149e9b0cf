/*
 * JPA entity mapped to qacoverage_billing_stripe_api_data that stores the Stripe identifiers for
 * one payment method. It links them to both their account and their BillingPaymentMethod. The
 * account link is many-to-one, so one account may hold several rows, while the payment method link
 * is one-to-one and kept in this table's FK_Billing_Payment_Method_Id column. Rows are filled
 * through the six-argument constructor or the setters, with no validation, so any id may be null.
 */
package com.ralvetro.qacoverage.persistence.billing.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * The Stripe ids behind a payment method: card, customer and, for recurrent payment, the price
 * and the subscription (both null otherwise).
 */
@Entity(name = "qacoverage_billing_stripe_api_data")
public class BillingStripeApiData extends AbstractEntity {

    @Column(name = "stripe_payment_method_id")
    private String stripePaymentMethodId;

    @Column(name = "stripe_customer_id")
    private String stripeCustomerId;

    @Column(name = "stripe_price_id")
    private String stripePriceId;

    @Column(name = "stripe_subscription_id")
    private String stripeSubscriptionId;

    /**
     * Lazy: many rows may share one FK_Account_Id, and the account may be fetched only on access
     * within an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * Owning side of BillingPaymentMethod.billingStripeApiData.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Billing_Payment_Method_Id")
    private BillingPaymentMethod billingPaymentMethod;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public BillingStripeApiData() {
    }

    /**
     * Pass null for stripePriceId and stripeSubscriptionId when the payment is not recurrent. Only
     * this side of the payment method link is set, so BillingPaymentMethod.billingStripeApiData
     * stays untouched in memory until reloaded.
     */
    public BillingStripeApiData(String stripePaymentMethodId, String stripeCustomerId, String stripePriceId,
            String stripeSubscriptionId, Account account, BillingPaymentMethod billingPaymentMethod) {
        this.stripePaymentMethodId = stripePaymentMethodId;
        this.stripeCustomerId = stripeCustomerId;
        this.stripePriceId = stripePriceId;
        this.stripeSubscriptionId = stripeSubscriptionId;
        this.account = account;
        this.billingPaymentMethod = billingPaymentMethod;
    }

    public String getStripePaymentMethodId() {
        return stripePaymentMethodId;
    }

    public void setStripePaymentMethodId(String stripePaymentMethodId) {
        this.stripePaymentMethodId = stripePaymentMethodId;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }

    public String getStripePriceId() {
        return stripePriceId;
    }

    public void setStripePriceId(String stripePriceId) {
        this.stripePriceId = stripePriceId;
    }

    public String getStripeSubscriptionId() {
        return stripeSubscriptionId;
    }

    public void setStripeSubscriptionId(String stripeSubscriptionId) {
        this.stripeSubscriptionId = stripeSubscriptionId;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public BillingPaymentMethod getBillingPaymentMethod() {
        return billingPaymentMethod;
    }

    /**
     * This entity owns the link, so setting it alone changes the foreign key on flush. The inverse
     * field on BillingPaymentMethod must be updated by the caller if it is read in the same
     * session.
     */
    public void setBillingPaymentMethod(BillingPaymentMethod billingPaymentMethod) {
        this.billingPaymentMethod = billingPaymentMethod;
    }
}
