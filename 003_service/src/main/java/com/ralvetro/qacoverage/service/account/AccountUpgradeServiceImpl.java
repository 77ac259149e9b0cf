/*
 * Applies a package change or a user-count increase to an account and records the outcome in an
 * AccountUpgradeStatus. upgradeAccount reads the account's most recent status, which supplies the
 * source and target packages and the payment flag. It rewrites dates, prices, limits, categories
 * and features, saves the account, and then, for SaaS accounts only, copies the roles, privileges
 * and project menus that the target package adds. upgradeAccountUsers raises the user limit and
 * reprices the account. Both methods turn any Exception in their main work into a saved failure
 * status instead of passing it on.
 */
package com.ralvetro.qacoverage.service.account;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;
import com.ralvetro.qacoverage.persistence.account.repository.AccountUpgradeStatusRepository;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageUserRole;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountUpgradeStatuses;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectPrivilege;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.feature.FeatureService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserProjectRoleService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountUpgradeServiceImpl implements AccountUpgradeService {

	private static final Logger LOGGER = LogManager.getLogger(AccountUpgradeServiceImpl.class);

	@Autowired
	private AccountUpgradeStatusRepository accountUpgradeStatusRepository;

	@Autowired
	private ProjectMenuSchemaService projectMenuSchemaService;
	@Autowired
	private UserProjectRoleService userProjectRoleService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private UserAccountPrivilegeService privilegeService;
	@Autowired
	private UserRoleService userRoleService;
	@Autowired
	private TopicCategoryService topicCategoryservice;
	@Autowired
	private FeatureService featureService;
	@Autowired
	private AccountPackageService accountPackageService;

	@Override
	public AccountUpgradeStatus get(UUID accountUpgradeId) {
		// Returns null when no status exists with that id, rather than throwing.
		return accountUpgradeStatusRepository.findById(accountUpgradeId).orElse(null);
	}

	@Override
	public AccountUpgradeStatus getLastByAccount(Account account) {
		// Relies on Spring Data deriving the query from the method name: it returns the status for
		// this account id with the latest createdAt. account must not be null.
		return accountUpgradeStatusRepository.findTopByAccountIdOrderByCreatedAtDesc(account.getId());
	}

	/**
	 * Upgrades the account to the target package named by its latest status and saves that status
	 * as UPGRADE_SUCCESS or UPGRADE_FAILURE.
	 */
	@Override
	public Account upgradeAccount(Account account, boolean withActiveUsersOnly) {
		// The whole upgrade is driven by the latest status, so the status carrying the target
		// package must be saved before this call.
		AccountUpgradeStatus accountUpgradeStatus = this.getLastByAccount(account);
		try {
			// The reassignment only happens when upgradeAccountFields returns. If it throws, the
			// caller gets back the original instance, possibly with some fields already changed.
			account = this.upgradeAccountFields(accountUpgradeStatus, account, withActiveUsersOnly);
			// On-premise accounts only get new fields and prices; roles, privileges and menus are
			// copied for SaaS accounts alone.
			if(account.getLicenseType().equals(AccountLicenseTypes.SAAS.name()))
				this.upgradeAccountProperties(accountUpgradeStatus, account);
			accountUpgradeStatus.setStatus(AccountUpgradeStatuses.UPGRADE_SUCCESS);
			this.save(accountUpgradeStatus);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.debug("EXCEPTION");
			accountUpgradeStatus.setStatus(AccountUpgradeStatuses.UPGRADE_FAILURE);
			this.save(accountUpgradeStatus);
		}
		return account;
	}

	/**
	 * Recomputes the account's dates, user limit, prices and package limits from the target
	 * package, adds any missing categories and features, and returns the saved account.
	 */
	private Account upgradeAccountFields(AccountUpgradeStatus accountUpgradeStatus, Account account, boolean withActiveUsersOnly) {
		// When the upgrade goes through an estimation payment, the end date and the
		// expiration-mail period are left as they are.
		if(!accountUpgradeStatus.isWithEstimationPayment()) {
			// if no payment needed, renew the expiration period
			Calendar calendar = Calendar.getInstance();
			if (account.getBillingPeriodicity().equals(BillingPeriodicity.MONTHLY.name())) {
				calendar.add(Calendar.MONTH, 1);
				account.setEndDate(calendar.getTime());
			} else if (account.getBillingPeriodicity().equals(BillingPeriodicity.YEARLY.name())) {
				calendar.add(Calendar.YEAR, 1);
				account.setEndDate(calendar.getTime());
			} else if (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
				// Only the year is set, so the month, day and time keep the values they have at
				// the moment of the call.
				calendar.set(Calendar.YEAR, 2100);
				account.setEndDate(calendar.getTime());
			}
			// This runs for any periodicity, including one that matches none of the three names;
			// in that case the end date stays unchanged.
			account.setExpirationEmailPeriod("");
		}
		// Example: with 3 active users and a limit of 10, this gives 3 when withActiveUsersOnly is
		// true and 10 otherwise. The chosen count also becomes the new limit below.
		int usersNb = withActiveUsersOnly ? account.getActiveUsers().size() : account.getMaxUsersNumber();
		// reset account prices
		Double monthlyPrice = 0.0;
		Double annualPrice = 0.0;
		Double perpetualPrice = 0.0;
		// get new package
		AccountPackage selectedPackage = accountUpgradeStatus.getAccountTargetPackage();
		// recalculate prices
		if(account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
			// The range is picked by package and user count, so a different count can fall into a
			// range with a different per-user price.
			AccountPackagePriceRange accountPackagePriceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(selectedPackage, usersNb);
			monthlyPrice = accountPackagePriceRange.getPrice() * usersNb;
			// The discount is read from the price range's own package. Dividing by 100.0 keeps the
			// division in floating point. Example: 10 per user for 5 users gives 50 monthly, and
			// with a 20 discount the annual price is 12 × 50 × 0.8 = 480.
			annualPrice = (12 * monthlyPrice) * (1 - accountPackagePriceRange.getAccountPackage().getAnnualDiscount() / 100.0);
		} else {
			AccountPackageOnPremisePriceRange accountPackagePriceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(selectedPackage, usersNb);
			// Example: 100 annual and 300 perpetual per user with 4 users give 400 and 1200.
			annualPrice = accountPackagePriceRange.getAnnualPrice() * usersNb;
			perpetualPrice = accountPackagePriceRange.getPerpetualPrice() * usersNb;
		}
		// set new account fields
		account.setMaxUsersNumber(usersNb);
		account.setAccountPackage(selectedPackage);
		account.setPackageName(selectedPackage.getName());
		account.setAnnualPrice(annualPrice);
		account.setPerpetualPrice(perpetualPrice);
		account.setMonthlyPrice(monthlyPrice);
		account.setMaxProjectsNumber(selectedPackage.getProjectsNb());
		account.setMaxTopicsNumber(selectedPackage.getTopicsNb());
		// upgradeAccountUsers later reprices SaaS accounts with this stored discount, not the
		// package's.
		account.setPriceAnnualDiscount((double) selectedPackage.getAnnualDiscount());
		account.setAttachmentLimitMb(selectedPackage.getAttachmentLimitMb());
		List<TopicCategory> categories = selectedPackage.getTopicCategories();
		// Categories are only ever added, never removed. The entity looked up by name is attached
		// rather than the package's instance, and the name check stops a category already on the
		// account from being added twice.
		categories.forEach(cat -> {
			//check if cat is already included
			if (!account.getTopicCategoriesStr().contains(cat.getName())) {
				account.addTopicCategories(topicCategoryservice.getTopicCategoryByName(cat.getName()));
			}
		});
		List<Feature> features = selectedPackage.getPackageFeatures();
		// Features follow the same rule as categories: add only, matched by name.
		features.forEach(feature -> {
			//check if feature is already included
			if (!account.getAccountFeaturesStr().contains(feature.getName())) {
				account.addFeature(featureService.getByName(feature.getName()));
			}
		});

		// The instance returned by accountService.save is what upgradeAccount goes on to use and
		// return.
		return accountService.save(account);
	}

	/**
	 * Compares the target package with the source package recorded on the status, not with what
	 * the account currently holds, so only items new to the package are copied. Each copy is
	 * created for this account.
	 */
	private void upgradeAccountProperties(AccountUpgradeStatus accountUpgradeStatus, Account account) {
		// add user roles that are in new package and not in old package
		for (AccountPackageUserRole packageUserRole : accountUpgradeStatus.getAccountTargetPackage().getUserRoles()) {
			// Roles are matched with isEqualTo. A missing role becomes a new UserRole for the
			// account, with the package role's name and privileges.
			if (accountUpgradeStatus.getAccountSourcePackage().getUserRoles().stream().noneMatch(ur -> ur.isEqualTo(packageUserRole.getUserRole()))) {
				//if the user role is not included in the initial package add it
				List<UserAccountPrivilege> privileges = packageUserRole.getUserRole().getAccountPrivileges();
				UserRole userRole = new UserRole(packageUserRole.getUserRole().getName(), account);
				privileges.forEach(priv -> userRole.addAccountPrivilege(priv));
				userRoleService.save(userRole);
			}
		}
		// add user privileges that are in new package default role and not in current users roles (to existing users)
		List<String> privilegesToAdd = accountUpgradeStatus.getAccountTargetPackage().getDefaultUserRole().getAccountPrivileges().stream().map(UserAccountPrivilege::getName).collect(Collectors.toList());
		account.getUserRoles().forEach(ur -> {
			List<String> existingPrivs = ur.getAccountPrivileges().stream().map(UserAccountPrivilege::getName).collect(Collectors.toList());
			privilegesToAdd.forEach(priv -> {
				if (!existingPrivs.contains(priv)) {
					ur.addAccountPrivilege(privilegeService.getPrivilegeByName(priv));
				}
			});
			userRoleService.save(ur);
		});
		// add user project roles that are in new package and not in old package
		for (UserProjectRole projectRole : accountUpgradeStatus.getAccountTargetPackage().getProjectRoles()) {
			// Project roles follow the same rule as user roles: any missing one is created for the
			// account with its privileges.
			if (accountUpgradeStatus.getAccountSourcePackage().getProjectRoles().stream().noneMatch(pr -> pr.isEqualTo(projectRole))) {
				//if the project role is not included in the initial package add it
				List<UserProjectPrivilege> privileges = projectRole.getProjectPrivileges();
				UserProjectRole projectRoleCreated = new UserProjectRole(projectRole.getName(), account);
				privileges.forEach(priv -> projectRoleCreated.addProjectPrivilege(priv));
				userProjectRoleService.save(projectRoleCreated);
			}
		}
		// add project menus that are in new package and not in old package
		for (ProjectMenuSchema projectMenu : accountUpgradeStatus.getAccountTargetPackage().getProjectMenus()) {
			if (accountUpgradeStatus.getAccountSourcePackage().getProjectMenus().stream().noneMatch(pm -> pm.isEqualTo(projectMenu))) {
				//if the project menu is not included in the initial package add it
				projectMenuSchemaService.cloneProjectMenuForNewAccount(projectMenu, account);
			}
		}
	}

	@Override
	public AccountUpgradeStatus save(AccountUpgradeStatus accountUpgradeStatus) {
		return accountUpgradeStatusRepository.save(accountUpgradeStatus);
	}

	/**
	 * Adds userNb seats, reprices the account from the range for the new total, saves it, and
	 * records UPGRADE_USERS_SUCCESS or UPGRADE_USERS_FAILURE on the given status.
	 */
	@Override
	public Account upgradeAccountUsers(Account selectedAccount, Integer userNb,
									   AccountUpgradeStatus accountUpgradeStatus) {
		try {
			// update account fields
			int totalUsers = selectedAccount.getMaxUsersNumber() + userNb;
			selectedAccount.setMaxUsersNumber(totalUsers);
			if (selectedAccount.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
				// The range is looked up for the new total, so the per-user price can change.
				// Example: 9 per user for 8 users is 72 monthly, and with a stored discount of 10
				// the annual price is 12 × 72 × 0.9 = 777.6.
				AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(selectedAccount.getAccountPackage(), totalUsers);
				Double newMonthlyPrice = priceRange.getPrice() * totalUsers;
				Double annualPrice = ((12 * newMonthlyPrice * (1 - selectedAccount.getPriceAnnualDiscount() / 100)));
				selectedAccount.setMonthlyPrice(newMonthlyPrice);
				selectedAccount.setAnnualPrice(annualPrice);
			}  else {
				AccountPackageOnPremisePriceRange priceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(selectedAccount.getAccountPackage(), totalUsers);
				Double newAnnualPrice = priceRange.getAnnualPrice() * totalUsers;
				Double newPerpetualPrice = priceRange.getPerpetualPrice() * totalUsers;
				selectedAccount.setAnnualPrice(newAnnualPrice);
				selectedAccount.setPerpetualPrice(newPerpetualPrice);
			}
			// The success status is saved before the account. If saving the account then throws,
			// the catch overwrites it with UPGRADE_USERS_FAILURE.
			accountUpgradeStatus.setStatus(AccountUpgradeStatuses.UPGRADE_USERS_SUCCESS);
			this.save(accountUpgradeStatus);
			accountService.save(selectedAccount);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.debug(e.getStackTrace());
			LOGGER.debug("EXCEPTION");
			accountUpgradeStatus.setStatus(AccountUpgradeStatuses.UPGRADE_USERS_FAILURE);
			this.save(accountUpgradeStatus);
		}
		// On failure the same instance is still returned, and it may already carry the raised
		// limit and new prices even though it was not saved.
		return selectedAccount;
	}
}
