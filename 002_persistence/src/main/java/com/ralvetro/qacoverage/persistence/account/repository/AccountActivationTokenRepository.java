/*
 * Spring Data repository for activation tokens keyed by UUID; findByToken is a derived query on
 * the unique token column and returns null when nothing matches.
 */
package com.ralvetro.qacoverage.persistence.account.repository;

import com.ralvetro.qacoverage.persistence.account.entity.AccountActivationToken;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountActivationTokenRepository extends JpaRepository<AccountActivationToken, UUID> {

    AccountActivationToken findByToken(String token);
}
