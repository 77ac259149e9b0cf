/*
 * Holds a named text value that belongs to an account, with the account loaded lazily. The mapping
 * puts no uniqueness on name, so telling rows apart relies on combining name with the account.
 */
package com.ralvetro.qacoverage.persistence.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A named setting (FTP, SMTP, SendGrid, mail outbound, ...) of one account, looked up by name and
 * account name.
 */
@Entity(name = "qacoverage_system_parameter")
public class SystemParameter extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * TEXT so that values longer than the default 255-character VARCHAR still fit.
     */
    @Column(name = "value", columnDefinition = "TEXT")
    private String value;

    /**
     * The join column allows null, so a parameter can exist without an account. With no cascade,
     * the account must already be saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public SystemParameter() {
    }

    /**
     * Builds an unsaved parameter; id and createdAt are filled on insert.
     */
    public SystemParameter(String name, String value, Account account) {
        this.name = name;
        this.value = value;
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
