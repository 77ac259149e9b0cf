/*
 * Records one step in an account's package upgrade: the status, the source and target packages, an
 * optional billing history link, and whether an estimated payment was involved. Many rows may
 * point to the same account, and
 * AccountUpgradeStatusRepository.findTopByAccountIdOrderByCreatedAtDesc picks the newest as the
 * current state.
 */
package com.ralvetro.qacoverage.persistence.account.entity;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountUpgradeStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_account_upgrade_status")
public class AccountUpgradeStatus extends AbstractEntity {

    /**
     * EnumType.STRING stores the constant name, so renaming a constant of AccountUpgradeStatuses
     * leaves existing rows unreadable, while reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "upgrade_status")
    private AccountUpgradeStatuses status;

    /**
     * The Java initializer and the column default both give false, so rows saved by this code
     * agree with rows inserted by plain SQL.
     */
    @Column(name = "withEstimationPayment", columnDefinition = "bit default 0")
    private boolean withEstimationPayment = false;

    /**
     * Many-to-one, so one account can collect a history of upgrade rows rather than a single
     * current one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * Nullable, like the target package and the billing link, so a status row can be stored before
     * either package or a billing record is known.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Source_Package_Id", nullable = true, insertable = true, updatable = true)
    private AccountPackage accountSourcePackage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Target_Package_Id", nullable = true, insertable = true, updatable = true)
    private AccountPackage accountTargetPackage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Billing_Historization_Id", nullable = true, insertable = true, updatable = true)
    private BillingHistorization billingHistorization;

    public AccountUpgradeStatuses getStatus() {
        return status;
    }

    public void setStatus(AccountUpgradeStatuses status) {
        this.status = status;
    }

    public Account getAccount() {
        return account;
    }

    public boolean isWithEstimationPayment() {
        return withEstimationPayment;
    }

    public void setWithEstimationPayment(boolean withEstimationPayment) {
        this.withEstimationPayment = withEstimationPayment;
    }

    public BillingHistorization getBillingHistorization() {
        return billingHistorization;
    }

    public void setBillingHistorization(BillingHistorization billingHistorization) {
        this.billingHistorization = billingHistorization;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public AccountPackage getAccountSourcePackage() {
        return accountSourcePackage;
    }

    public void setAccountSourcePackage(AccountPackage accountSourcePackage) {
        this.accountSourcePackage = accountSourcePackage;
    }

    public AccountPackage getAccountTargetPackage() {
        return accountTargetPackage;
    }

    public void setAccountTargetPackage(AccountPackage accountTargetPackage) {
        this.accountTargetPackage = accountTargetPackage;
    }

    /**
     * Sets everything except billingHistorization, which stays null until setBillingHistorization
     * is called.
     */
    public AccountUpgradeStatus(AccountUpgradeStatuses status, Account account, AccountPackage accountSourcePackage,
                                AccountPackage accountTargetPackage, boolean withEstimationPayment) {
        this.status = status;
        this.account = account;
        this.accountSourcePackage = accountSourcePackage;
        this.accountTargetPackage = accountTargetPackage;
        this.withEstimationPayment = withEstimationPayment;
    }

    public AccountUpgradeStatus(){

    }
}
