/*
 * Defines how an account is moved to a target package and how users are added to it, with each run
 * tracked in an AccountUpgradeStatus that can be read by id or as the account's latest.
 */
package com.ralvetro.qacoverage.service.account;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;

import java.util.UUID;

public interface AccountUpgradeService {

	public abstract AccountUpgradeStatus get(UUID id);
	public abstract AccountUpgradeStatus getLastByAccount(Account account);
	public abstract Account upgradeAccount(Account selectedAccount, boolean withActiveUsersOnly);
	public abstract AccountUpgradeStatus save(AccountUpgradeStatus accountUpgrade);
	public abstract Account upgradeAccountUsers(Account selectedAccount, Integer userNb,
			AccountUpgradeStatus accountUpgradeStatus);
}
