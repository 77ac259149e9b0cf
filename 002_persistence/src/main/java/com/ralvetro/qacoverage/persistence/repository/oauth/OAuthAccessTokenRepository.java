/*
 * Loads stored OAuth access tokens, keyed by a string id, by matching the token column against raw
 * bytes.
 */
package com.ralvetro.qacoverage.persistence.repository.oauth;

import com.ralvetro.qacoverage.persistence.oauth.OAuthAccessToken;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OAuthAccessTokenRepository extends JpaRepository<OAuthAccessToken, String> {

	OAuthAccessToken findByToken(byte[] tokenId);
	
}
