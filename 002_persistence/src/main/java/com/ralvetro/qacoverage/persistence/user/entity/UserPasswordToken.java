/*
 * JPA entity for one password token row: the token text (up to 1000 characters), a lifetime in
 * minutes, and the user it belongs to, loaded lazily. The class holds no expiry or single-use
 * logic of its own, so whoever reads a token must compare the lifetime with the row's age and
 * remove or ignore used tokens.
 */
package com.ralvetro.qacoverage.persistence.user.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A single-use token sent by mail to create or reset a user's password. It expires expiresIn
 * minutes after its creation date.
 */
@Entity(name = "qacoverage_user_password_token")
public class UserPasswordToken extends AbstractEntity {

    @Column(name = "token", length = 1000)
    private String token;

    /**
     * Stored as a count of minutes, not as a timestamp, so the expiry instant has to be computed
     * by adding this value to the row's age.
     */
    @Column(name = "expires_in_minutes")
    private int expiresIn;

    /**
     * Lazy, so the User is loaded only when getUser is first called, which needs an open
     * persistence context; the join column is non-null, so a token cannot be saved without a user.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = false)
    private User user;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public UserPasswordToken() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
