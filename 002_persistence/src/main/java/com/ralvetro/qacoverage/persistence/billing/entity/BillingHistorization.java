/*
 * JPA entity recording one billing transaction: a Stripe charge id, an invoice id, card type,
 * expiry and last four digits, the paid amount and a status, all kept as strings. Each record
 * links lazily to the account charged, the user who created it and, optionally, an invoice media
 * file. The ten-argument constructor fills every field at once, while the setters allow filling a
 * record step by step after the no-arg constructor.
 */
package com.ralvetro.qacoverage.persistence.billing.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_billing_historization")
public class BillingHistorization extends AbstractEntity {

    @Column(name = "stripe_charge_id")
    private String stripeChargeId;

    @Column(name = "invoice_id")
    private String invoiceId;

    @Column(name = "cc_type")
    private String ccType;

    @Column(name = "cc_expiry")
    private String ccExpiry;

    /**
     * Only the last four card digits are kept, so the full card number is never stored here.
     */
    @Column(name = "cc_number_last4")
    private String ccNumberLast4;

    /**
     * Stored as text, so the database applies no numeric check or arithmetic; its format is
     * whatever the caller writes.
     */
    @Column(name = "paid_amount")
    private String paidAmount;

    /**
     * Field and column are spelled differently: JPQL and derived queries use transactionStatus,
     * while native SQL must use the column name as written here.
     */
    @Column(name = "transation_status")
    private String transactionStatus;

    /**
     * No nullable attribute, so the column defaults to nullable and a record can be saved without
     * an account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id")
    private User createdBy;

    /**
     * Explicitly nullable, so a record can exist before or without an invoice file attached.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Media_Id", nullable = true, insertable = true, updatable = true)
    private Media invoice;

    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Seven String parameters in a row make swapped arguments compile silently; the order is
     * charge id, invoice id, card type, expiry, last four digits, amount, status, then account,
     * creator, invoice.
     */
    public BillingHistorization(String stripeChargeId, String invoiceId, String ccType, String ccExpiry, String ccNumberLast4, String paidAmount, String transactionStatus, Account account, User createdBy, Media invoice) {
        this.stripeChargeId = stripeChargeId;
        this.invoiceId = invoiceId;
        this.ccType = ccType;
        this.ccExpiry = ccExpiry;
        this.ccNumberLast4 = ccNumberLast4;
        this.paidAmount = paidAmount;
        this.transactionStatus = transactionStatus;
        this.account = account;
        this.invoice = invoice;
        this.createdBy = createdBy;
    }

    public Media getInvoice() {
        return invoice;
    }

    public void setInvoice(Media invoice) {
        this.invoice = invoice;
    }

    public String getCcType() {
        return ccType;
    }

    public void setCcType(String ccType) {
        this.ccType = ccType;
    }

    public String getCcExpiry() {
        return ccExpiry;
    }

    public void setCcExpiry(String ccExpiry) {
        this.ccExpiry = ccExpiry;
    }

    public String getCcNumberLast4() {
        return ccNumberLast4;
    }

    public void setCcNumberLast4(String ccNumberLast4) {
        this.ccNumberLast4 = ccNumberLast4;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getStripeChargeId() {
        return stripeChargeId;
    }

    public void setStripeChargeId(String stripeChargeId) {
        this.stripeChargeId = stripeChargeId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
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
     * No-arg constructor required by JPA when loading rows.
     */
    public BillingHistorization() { }
}
