/*
 * Stores one unique activation token string for an account, with a lifetime in minutes. The unique
 * token column lets AccountActivationTokenRepository.findByToken resolve a string to one row.
 */
package com.ralvetro.qacoverage.persistence.account.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_account_activation_token")
public class AccountActivationToken extends AbstractEntity{

    @Column(name = "token",unique = true)
    private String token;

    /**
     * Held as a duration, not an instant, so an expiry check has to add it to some start time.
     */
    @Column(name = "expires_in_minutes")
    private int expiresInMinutes;

    /**
     * The account is fetched lazily, so reading it outside an open persistence context can fail on
     * first access.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public int getExpiresInMinutes() {
        return expiresInMinutes;
    }

    public void setExpiresInMinutes(int expiresInMinutes) {
        this.expiresInMinutes = expiresInMinutes;
    }

    public AccountActivationToken(String token, int expiresInMinutes, Account account) {
        this.token = token;
        this.expiresInMinutes = expiresInMinutes;
        this.account = account;
    }

    public AccountActivationToken(){

    }
}
