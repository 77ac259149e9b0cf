/*
 * Thin service that passes OAuth token and client lookups straight to two Spring Data repositories
 * injected by field, with no logic beyond turning the token string into bytes.
 */
package com.ralvetro.qacoverage.service.oauth;

import com.ralvetro.qacoverage.persistence.oauth.OAuthAccessToken;
import com.ralvetro.qacoverage.persistence.oauth.OAuthClientDetails;
import com.ralvetro.qacoverage.persistence.repository.oauth.OAuthAccessTokenRepository;
import com.ralvetro.qacoverage.persistence.repository.oauth.OAuthClientDetailsRepositoy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Service;

@Service
@ComponentScan(basePackages = "com.ralvetro.qacoverage.persistence")
public class OAuthAccessTokenServiceImpl implements OAuthAccessTokenService {

    @Autowired
    private OAuthAccessTokenRepository oAuthAccessTokenRepository;

    @Autowired
    private OAuthClientDetailsRepositoy oAuthClientDetailsRepository;

    @Override
    public OAuthAccessToken getAccessToken(String accessToken) {
        // Tokens are looked up by their byte form, using the platform default charset; a null
        // token throws a NullPointerException here.
        return oAuthAccessTokenRepository.findByToken(accessToken.getBytes());
    }

    @Override
    public OAuthClientDetails getOAuthClientByClientId(String clientId) {
        return oAuthClientDetailsRepository.findByClientId(clientId);
    }

    @Override
    public void saveClient(OAuthClientDetails oauthClient) {
        // Spring Data save inserts a new client or updates an existing one with the same
        // identifier.
        oAuthClientDetailsRepository.save(oauthClient);
    }
}
