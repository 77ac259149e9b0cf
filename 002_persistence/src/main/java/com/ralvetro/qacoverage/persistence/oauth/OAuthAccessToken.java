/*
 * Maps the token table so JPA queries can read its rows. It does not extend AbstractEntity, so the
 * table has no UUID id and no timestamp columns. @Id sits on a field, so JPA reads and writes the
 * fields directly; that is why the class needs no getters or setters.
 */
package com.ralvetro.qacoverage.persistence.oauth;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A row of the oauth_access_token table that Spring Security OAuth2's JdbcTokenStore writes and
 * reads with its own SQL; this mapping only reads it. The column names are the ones JdbcTokenStore
 * uses, and every column is filled by its insert.
 */
@Entity(name = "oauth_access_token")
public class OAuthAccessToken {

    /**
     * The MD5 key JdbcTokenStore derives from the token value.
     */
    @Id
    @Column(name = "token_id")
    private String tokenId;

    /**
     * The serialized OAuth2AccessToken.
     */
    @Lob
    @Column(name = "token", columnDefinition = "LONGBLOB")
    private byte[] token;

    /**
     * The key of the authentication (user, client and scope); one token per key.
     */
    @Column(name = "authentication_id", unique = true)
    private String authenticationId;

    /**
     * The authenticated principal's name, which lets tokens be found by user.
     */
    @Column(name = "user_name")
    private String userName;

    /**
     * The OAuth client the token was issued to.
     */
    @Column(name = "client_id")
    private String clientId;

    /**
     * The serialized OAuth2Authentication.
     */
    @Lob
    @Column(name = "authentication", columnDefinition = "LONGBLOB")
    private byte[] authentication;

    /**
     * The key of the refresh token issued with this token, if any.
     */
    @Column(name = "refresh_token")
    private String refreshToken;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public OAuthAccessToken() {
    }
}
