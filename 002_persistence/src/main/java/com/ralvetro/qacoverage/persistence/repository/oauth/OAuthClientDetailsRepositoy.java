/*
 * Loads registered OAuth client records by their client id string, returning null when no client
 * matches.
 */
package com.ralvetro.qacoverage.persistence.repository.oauth;

import com.ralvetro.qacoverage.persistence.oauth.OAuthClientDetails;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OAuthClientDetailsRepositoy extends JpaRepository<OAuthClientDetails, UUID> {


	OAuthClientDetails findByClientId(String clientId);
}
