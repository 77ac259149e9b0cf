/*
 * Spring Data repository for registration statuses keyed by UUID; findByToken is a derived query
 * on the token property and returns null when no row matches.
 */
package com.ralvetro.qacoverage.persistence.account.repository;

import com.ralvetro.qacoverage.persistence.account.entity.AccountRegistrationStatus;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRegistrationStatusRepository extends JpaRepository<AccountRegistrationStatus, UUID> {

    AccountRegistrationStatus findByToken(String token);
}
