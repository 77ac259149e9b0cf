/*
 * Maps OAuth client registrations so that rows can be created through JPA while the OAuth2 library
 * reads the same table. Extending AbstractEntity adds id, created_at and updated_at beside the
 * columns the library selects. Clients are still looked up by client_id, not by the UUID.
 */
package com.ralvetro.qacoverage.persistence.oauth;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A row of the oauth_client_details table that Spring Security OAuth2's JdbcClientDetailsService
 * reads with its own SELECT; the column names are the ones it uses. List values (resource ids,
 * scope, grant types, authorities) are comma-separated.
 */
@Entity(name = "oauth_client_details")
public class OAuthClientDetails extends AbstractEntity {

    /**
     * Unique, so a lookup by client id finds at most one row.
     */
    @Column(name = "client_id", unique = true)
    private String clientId;

    @Column(name = "resource_ids")
    private String resourceIds;

    /**
     * Encoded with the application's PasswordEncoder.
     */
    @Column(name = "client_secret")
    private String clientSecret;

    @Column(name = "scope")
    private String scope;

    @Column(name = "authorized_grant_types")
    private String authorizedGrantTypes;

    @Column(name = "web_server_redirect_uri")
    private String webServerRedirectUri;

    @Column(name = "authorities")
    private String authorities;

    /**
     * In seconds.
     */
    @Column(name = "access_token_validity")
    private Integer accessTokenValidity;

    /**
     * In seconds.
     */
    @Column(name = "refresh_token_validity")
    private Integer refreshTokenValidity;

    /**
     * A JSON object, or null.
     */
    @Column(name = "additional_information", length = 4096)
    private String additionalInformation;

    /**
     * "true", or a comma-separated list of auto-approved scopes.
     */
    @Column(name = "autoapprove")
    private String autoapprove;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public OAuthClientDetails() {
    }

    /**
     * The secret is stored unchanged, so it must be passed already encoded. The id and timestamps
     * are filled on insert by AbstractEntity.
     */
    public OAuthClientDetails(String clientId, String resourceIds, String clientSecret, String scope,
            String authorizedGrantTypes, String webServerRedirectUri, String authorities, Integer accessTokenValidity,
            Integer refreshTokenValidity, String additionalInformation, String autoapprove) {
        this.clientId = clientId;
        this.resourceIds = resourceIds;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.authorizedGrantTypes = authorizedGrantTypes;
        this.webServerRedirectUri = webServerRedirectUri;
        this.authorities = authorities;
        this.accessTokenValidity = accessTokenValidity;
        this.refreshTokenValidity = refreshTokenValidity;
        this.additionalInformation = additionalInformation;
        this.autoapprove = autoapprove;
    }
}
