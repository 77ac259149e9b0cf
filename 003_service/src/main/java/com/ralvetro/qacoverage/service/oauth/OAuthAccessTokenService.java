/*
 * Declares lookup of an OAuth access token by its string value and of client details by client id,
 * plus saving client details.
 */
package com.ralvetro.qacoverage.service.oauth;

import com.ralvetro.qacoverage.persistence.oauth.OAuthAccessToken;
import com.ralvetro.qacoverage.persistence.oauth.OAuthClientDetails;

public interface OAuthAccessTokenService {

    OAuthAccessToken getAccessToken(String token);

    OAuthClientDetails getOAuthClientByClientId(String clientId);

    void saveClient(OAuthClientDetails oAuthClientDetails);

}
