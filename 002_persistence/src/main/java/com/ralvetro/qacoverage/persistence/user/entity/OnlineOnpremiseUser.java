/*
 * Maps one stored username and password pair tied to an account. The entity only holds the
 * strings: any encryption of the password is applied and reversed by the code that reads and
 * writes it, not here.
 */
package com.ralvetro.qacoverage.persistence.user.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The vendor-server credentials an on-premise installation keeps for its account; the password is
 * stored encrypted.
 */
@Entity(name = "qacoverage_online_onpremise_user")
public class OnlineOnpremiseUser extends AbstractEntity {

    @Column(name = "username")
    private String username;

    /**
     * A TEXT column, so the stored password text is not bound by a VARCHAR length.
     */
    @Column(name = "password", columnDefinition = "TEXT")
    private String password;

    /**
     * The join column allows null, so a row may exist without an account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public OnlineOnpremiseUser() {
    }

    /**
     * Stores the password exactly as given, so callers pass it already in its stored form.
     */
    public OnlineOnpremiseUser(String username, String password, Account account) {
        this.username = username;
        this.password = password;
        this.account = account;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
