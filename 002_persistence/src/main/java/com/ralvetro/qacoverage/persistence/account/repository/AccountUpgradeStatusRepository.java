/*
 * Spring Data repository for upgrade status rows; findTopByAccountIdOrderByCreatedAtDesc returns
 * an account's newest row, found through the account id, or null if it has none.
 */
package com.ralvetro.qacoverage.persistence.account.repository;

import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountUpgradeStatusRepository extends JpaRepository<AccountUpgradeStatus, UUID> {

    AccountUpgradeStatus findTopByAccountIdOrderByCreatedAtDesc(UUID accountId);
}
