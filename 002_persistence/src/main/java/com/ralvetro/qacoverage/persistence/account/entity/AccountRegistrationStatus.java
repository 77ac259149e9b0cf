/*
 * JPA entity mapped to table qacoverage_account_registration_status that ties a registration token
 * and its current status to one account. Instances are built empty by JPA or fully through the
 * three-argument constructor, then changed only through setters. The class holds no logic, so the
 * caller decides every change of status.
 */
package com.ralvetro.qacoverage.persistence.account.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountRegistrationStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Progress of a self-registration, polled by the registering client with its token.
 */
@Entity(name = "qacoverage_account_registration_status")
public class AccountRegistrationStatus extends AbstractEntity {

    /**
     * A signed token; longer than 255 characters when the account name is long.
     */
    @Column(name = "token", length = 1000)
    private String token;

    /**
     * Stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private AccountRegistrationStatuses status;

    /**
     * Lazy many-to-one, so several status rows may share one FK_Account_Id, and the account may be
     * fetched only on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public AccountRegistrationStatus() {
    }

    /**
     * Sets all three fields with no checks, so any of them may be null here.
     */
    public AccountRegistrationStatus(String token, AccountRegistrationStatuses status, Account account) {
        this.token = token;
        this.status = status;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AccountRegistrationStatuses getStatus() {
        return status;
    }

    public void setStatus(AccountRegistrationStatuses status) {
        this.status = status;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
