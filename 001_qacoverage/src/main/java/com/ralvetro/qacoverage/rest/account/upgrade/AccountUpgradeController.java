/*
 * Exposes REST endpoints under /account-upgrade that let a user of an account list upgrade
 * packages, preview prices and charges, and request either a move to another package or more user
 * seats. Each endpoint first resolves the connected user and the named account, and returns early
 * with whatever response checkUserAccountValidity gives when it is non-null. The code then splits
 * into a SaaS path priced by monthly per-user amounts and an on-premise path priced by annual or
 * perpetual per-user amounts. Preview endpoints build amounts as strings rounded to two decimals,
 * while POST endpoints compute an amount and pass it to PaymentService, or, when the account has
 * no payment method, update the account directly and save an AccountUpgradeStatus. Upgrade results
 * return the status name, its id and the support_team_mail system parameter, and that id can later
 * be read back through the status endpoint.
 */
package com.ralvetro.qacoverage.rest.account.upgrade;

import static com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageControllerResponseMessages.INVALID_DATA;
import static com.ralvetro.qacoverage.rest.subscription.dto.RegisterControllerResponseMessages.ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB;
import static com.ralvetro.qacoverage.rest.subscription.dto.RegisterControllerResponseMessages.PACKAGE_NOT_VALID;
import static com.ralvetro.qacoverage.rest.util.QacoverageUtils.checkUserAccountValidity;
import static com.ralvetro.qacoverage.rest.util.QacoverageUtils.isNullOrEmpty;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountPackageTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountUpgradeStatuses;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradeData;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradeOnPremisePackagesData;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradePackagesData;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradePostData;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradeStatusData;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.AccountUpgradeUsersPostData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageControllerResponseMessages;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackageData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.AccountPackagePriceRangeData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackageData;
import com.ralvetro.qacoverage.rest.accountPackage.dto.OnPremiseAccountPackagePriceRangeData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.account.AccountUpgradeService;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.billing.PaymentService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no state of its own beyond the injected services, so each request works only on local
 * variables and the Account entity it loads; cross-origin calls are accepted from any origin.
 */
@RestController
@RequestMapping("/account-upgrade")
@CrossOrigin("*")
@Api("/account-upgrade")
public class AccountUpgradeController {
    /**
     * Supplies package lookups and the search for the price range whose user bounds contain a
     * given user count, which decides most accept or reject branches below.
     */
    @Autowired
    private AccountPackageService accountPackageService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private UserService userService;

    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Reads and saves AccountUpgradeStatus records; the latest record for an account decides
     * whether a new package upgrade may start.
     */
    @Autowired
    private AccountUpgradeService accountUpgradeService;

    /**
     * Carries out the charge for package and seat upgrades and returns an AccountUpgradeStatus for
     * the caller to report.
     */
    @Autowired
    private PaymentService paymentService;

    @ApiOperation(value = "Get next packages for an account to upgrade")
    @GetMapping(value = "/{accountName}/packages")
    public ResponseEntity getAllAccountPackages(@PathVariable("accountName") String accountName,
                                                @RequestParam(required = true) Boolean withActiveUsersOnly) {
        // Every endpoint starts with this guard: resolve the caller and the account, and hand back
        // the validity check's response whenever it is non-null.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // Without a current package there is nothing to upgrade from, so control falls through to
        // an empty AccountUpgradePackagesData at the end.
        if (account.getAccountPackage() != null) {
            // Candidate packages come from getNextPackages, given the current package and its
            // type.
            List<AccountPackage> accountPackages = accountPackageService.getNextPackages(account.getAccountPackage(), account.getAccountPackage().getType());
            // withActiveUsersOnly prices by the users actually active rather than the seat limit;
            // e.g. 4 active users on a 10-seat account gives usersNb 4 when true and 10 when
            // false.
            int usersNb = withActiveUsersOnly ? account.getActiveUsers().size() : account.getMaxUsersNumber();
            // The branch is picked by the package type, compared case-insensitively, while the
            // detail and upgrade endpoints branch on the account license type instead.
            if (account.getAccountPackage().getType().equalsIgnoreCase(AccountPackageTypes.SAAS.name())) {
                List<AccountPackageData> accountPackagesData = new ArrayList<>();
                for (AccountPackage accountPackage : accountPackages) {
                    AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                    // A candidate is listed when one of its price ranges covers usersNb, or when
                    // it has no price ranges at all; a package whose ranges stop at 20 users is
                    // hidden for usersNb 25.
                    if (priceRange != null || accountPackage.getPriceRanges().isEmpty()) {
                        accountPackagesData.add(buildAccountPackageDataItem(accountPackage));
                    }
                }
                // The response pairs the current package, the filtered candidates, a flag that is
                // true when no payment method is stored, and the user count used for filtering.
                return new ResponseEntity(new AccountUpgradePackagesData((account.getAccountPackage() != null ? buildAccountPackageDataItem(account.getAccountPackage()) : new AccountPackageData()), accountPackagesData, account.getPaymentMethods().isEmpty(), usersNb), HttpStatus.OK);
            } else {
                // Applies the same range filter as the SaaS branch but builds on-premise DTOs,
                // which list the on-premise price ranges.
                List<OnPremiseAccountPackageData> accountPackagesData = new ArrayList<>();
                for (AccountPackage accountPackage : accountPackages) {
                    AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                    if (priceRange != null || accountPackage.getPriceRanges().isEmpty()) {
                        accountPackagesData.add(buildOnpremiseAccountPackageDataItem(accountPackage));
                    }
                }
                return new ResponseEntity(new AccountUpgradeOnPremisePackagesData((account.getAccountPackage() != null ? buildOnpremiseAccountPackageDataItem(account.getAccountPackage()) : new OnPremiseAccountPackageData()), accountPackagesData, account.getPaymentMethods().isEmpty(), usersNb), HttpStatus.OK);
            }
        }

        // Reached only when the account has no current package.
        return new ResponseEntity(new AccountUpgradePackagesData(), HttpStatus.OK);
    }

    @ApiOperation(value = "Get active package  for an account  ")
    @GetMapping(value = "/{accountName}/active-package")
    public ResponseEntity getActiveAccountPackages(@PathVariable("accountName") String accountName) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // Returns just the current package in the shape matching its type, always with
        // maxUsersNumber as the user count and never the active users.
        if (account.getAccountPackage().getType().equalsIgnoreCase(AccountPackageTypes.SAAS.name())) {
            return new ResponseEntity(new AccountUpgradePackagesData((account.getAccountPackage() != null ? buildAccountPackageDataItem(account.getAccountPackage()) : new AccountPackageData()), account.getPaymentMethods().isEmpty(), account.getMaxUsersNumber()), HttpStatus.OK);
        } else {
            return new ResponseEntity(new AccountUpgradeOnPremisePackagesData((account.getAccountPackage() != null ? buildOnpremiseAccountPackageDataItem(account.getAccountPackage()) : new OnPremiseAccountPackageData()), account.getPaymentMethods().isEmpty(), account.getMaxUsersNumber()), HttpStatus.OK);
        }
    }

    @ApiOperation(value = "Get upgrade details")
    @GetMapping(value = "/{accountName}/package/{packageId}/data")
    public ResponseEntity getUpgradeDetailsForAccount(@PathVariable("accountName") String accountName,
                                                      @PathVariable("packageId") String packageId,
                                                      @RequestParam(required = true) Boolean withActiveUsersOnly) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        try {
            // A malformed packageId makes UUID.fromString throw IllegalArgumentException, which
            // the catch below turns into 400 INVALID_DATA.
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(packageId));
            // Status 0 is reported as not found, the same as a missing package.
            if (accountPackage == null || accountPackage.getStatus() == 0) {
                return new ResponseEntity<>(new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            } else if (account.getAccountPackage().getOrder() > accountPackage.getOrder()) {
                // Reached when the current package's order exceeds the target's, e.g. current
                // order 3 against target 2; equal orders pass, so the current tier can be priced
                // again.
                return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.UPGRADE_NOT_ALLOWED.name()),
                        HttpStatus.NOT_FOUND);
            }
            // The same choice between active users and seat limit as in the package listing.
            int usersNb = withActiveUsersOnly ? account.getActiveUsers().size() : account.getMaxUsersNumber();
            // The license type decides the pricing model from here on.
            if (account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
                // A SaaS target must have a default user role, otherwise it is answered as not
                // valid.
                if (accountPackage.getDefaultUserRole() == null) {
                    return new ResponseEntity<>(new MessageResponseData(PACKAGE_NOT_VALID.name()), HttpStatus.NOT_FOUND);
                }
                // usersNb must fall inside one of the target's SaaS ranges; no match gives 400.
                AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(
                            new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // The preview is priced by usersNb and the range found for it.
                return new ResponseEntity(buildUpgradeData(account, accountPackage, priceRange, usersNb), HttpStatus.OK);
            } else {
                // On-premise targets are matched against their on-premise price ranges by the same
                // user count.
                AccountPackageOnPremisePriceRange priceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(
                            new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // The range was chosen with usersNb, but buildOnPremiseUpgradeData computes its
                // totals from maxUsersNumber.
                return new ResponseEntity(buildOnPremiseUpgradeData(account, accountPackage, priceRange), HttpStatus.OK);

            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "Get upgrade users details")
    @GetMapping(value = "/{accountName}/add-users")
    public ResponseEntity getUpgradeDetailsForAddUsers(@PathVariable("accountName") String accountName,
                                                       @RequestParam(required = true, name = "number") String addUsersNumber) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account selectedAccount = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, selectedAccount);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // The number parameter is parsed with Integer.valueOf each time it is used.
        if (selectedAccount.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
            // The seat cap for SaaS is the upper bound of the package's last price range.
            AccountPackagePriceRange lastPriceRange = accountPackageService.findLastPriceRange(selectedAccount.getAccountPackage());
            // Active users plus the requested number must not exceed that cap; e.g. a cap of 50,
            // 45 active users and number 6 gives 51, answered with 401
            // MAX_USERS_REACHED_FOR_PACKAGE.
            if (lastPriceRange.getMaxUsersNb() < (selectedAccount.getActiveUsers().size() + Integer.valueOf(addUsersNumber))) {
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_REACHED_FOR_PACKAGE.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // The preview itself prices from maxUsersNumber plus the added count, not from the
            // active users checked above.
            return new ResponseEntity<>(buildUpgradeDataForAddUsers(selectedAccount, Integer.valueOf(addUsersNumber)),
                    HttpStatus.OK);
        } else {
            // On-premise accounts are capped the same way by their last on-premise price range.
            AccountPackageOnPremisePriceRange lastPriceRange = accountPackageService
                    .findLastOnPremisePriceRange(selectedAccount.getAccountPackage());
            if (lastPriceRange.getMaxUsersNb() < (selectedAccount.getActiveUsers().size() + Integer.valueOf(addUsersNumber))) {
                return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.MAX_USERS_REACHED_FOR_PACKAGE.name()),
                        HttpStatus.UNAUTHORIZED);
            }
            // Pricing uses the on-premise annual or perpetual per-user figures.
            return new ResponseEntity<>(buildOnPremiseUpgradeDataForAddUsers(selectedAccount, Integer.valueOf(addUsersNumber)),
                    HttpStatus.OK);
        }
    }

    @ApiOperation(value = "Request an account upgrade users nb")
    @PostMapping(value = "/{accountName}/add-users")
    public ResponseEntity upgradeAccountUsersNumber(@PathVariable("accountName") String accountName,
                                                    @RequestBody AccountUpgradeUsersPostData accountUpgradeUsersPostData) throws StripeException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // The number to add must be present and positive and withEstimatedCharge must be set;
        // anything else is 400 before any lookup or charge.
        if (accountUpgradeUsersPostData.getUsersNbToAdd() == null || accountUpgradeUsersPostData.getUsersNbToAdd() <= 0
                || accountUpgradeUsersPostData.getWithEstimatedCharge() == null) {
            return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        try {
            // The new seat total is the current limit plus the addition, e.g. 10 + 5 = 15, and
            // that total picks the price range that also drives the charge.
            Integer usersNb = account.getMaxUsersNumber() + accountUpgradeUsersPostData.getUsersNbToAdd();
            if (account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
                // No SaaS range containing the new total means the package cannot hold that many
                // seats, answered with 400.
                AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(account.getAccountPackage(),
                        usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // A null result is answered as 400 INVALID_DATA; the helper returns null when
                // payment methods exist but withEstimatedCharge is false.
                AccountUpgradeStatus upgradeUsers = upgradeAccountUsers(account, priceRange, accountUpgradeUsersPostData.getUsersNbToAdd(),
                        accountUpgradeUsersPostData.getWithEstimatedCharge());
                if (upgradeUsers == null) {
                    return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                // Success answers 201 with the status name, its id and the support_team_mail value
                // read for the account name qacoverage.
                return new ResponseEntity<>(new AccountUpgradeStatusData(upgradeUsers.getStatus().name(), upgradeUsers.getId().toString(), systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue()),
                        HttpStatus.CREATED);
            } else {
                // The on-premise path mirrors the SaaS one with on-premise ranges and helper.
                AccountPackageOnPremisePriceRange priceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(account.getAccountPackage(),
                        usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // Null here comes from the same cases as the SaaS helper, or from the payment
                // service.
                AccountUpgradeStatus upgradeUsers = upgradeOnPremiseAccountUsers(account, priceRange, accountUpgradeUsersPostData.getUsersNbToAdd(),
                        accountUpgradeUsersPostData.getWithEstimatedCharge());
                if (upgradeUsers == null) {
                    return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                }
                return new ResponseEntity<>(new AccountUpgradeStatusData(upgradeUsers.getStatus().name(), upgradeUsers.getId().toString(), systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue()),
                        HttpStatus.CREATED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "Request an account upgrade to a given package")
    @PostMapping(value = "/{accountName}/upgrade")
    public ResponseEntity upgradeAccountPackage(@PathVariable("accountName") String accountName,
                                                @RequestBody AccountUpgradePostData accountUpgradePostData) throws StripeException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        // packageId, withEstimatedCharge and withActiveUsersOnly are all required; a missing one
        // gives 400 before anything is loaded.
        if (isNullOrEmpty(accountUpgradePostData.getPackageId()) || accountUpgradePostData.getWithEstimatedCharge() == null
                || accountUpgradePostData.getWithActiveUsersOnly() == null) {
            return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        try {
            // A malformed packageId reaches the catch below as IllegalArgumentException.
            AccountPackage accountPackage = accountPackageService.get(UUID.fromString(accountUpgradePostData.getPackageId()));
            if (accountPackage == null || accountPackage.getStatus() == 0) {
                return new ResponseEntity<>(new MessageResponseData(AccountPackageControllerResponseMessages.ACCOUNT_PACKAGE_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            } else if (account.getAccountPackage().getOrder() > accountPackage.getOrder()) {
                // Unlike the preview endpoint, a lower-order target here is answered with 400
                // rather than 404.
                return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.UPGRADE_NOT_ALLOWED.name()),
                        HttpStatus.BAD_REQUEST);
            }
            AccountUpgradeStatus upgradeStatus = null;
            // The user count is chosen exactly as in the preview, so the range matched here is the
            // one the client saw.
            int usersNb = accountUpgradePostData.getWithActiveUsersOnly() ? account.getActiveUsers().size()
                    : account.getMaxUsersNumber();
            if (account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {
                // Only SaaS targets need a default user role; on-premise targets skip this check.
                if (accountPackage.getDefaultUserRole() == null) {
                    return new ResponseEntity<>(new MessageResponseData(PACKAGE_NOT_VALID.name()),HttpStatus.NOT_FOUND);
                }
                AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(
                            new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // Only the latest status of the account is checked: while it is IN_PROGRESS a new
                // upgrade is refused, and this runs after the range lookup and before any charge.
                AccountUpgradeStatus accountUpgradeStatus = accountUpgradeService.getLastByAccount(account);
                if (accountUpgradeStatus != null && accountUpgradeStatus.getStatus().equals(AccountUpgradeStatuses.IN_PROGRESS)) {
                    return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.UPGRADE_IS_IN_PROGRESS_ALREADY.name()), HttpStatus.BAD_REQUEST);
                }
                // The flags are passed on so the charge amount is derived from the same user count
                // as usersNb.
                upgradeStatus = upgradeAccount(account, accountPackage, priceRange, accountUpgradePostData.getWithEstimatedCharge(),
                        accountUpgradePostData.getWithActiveUsersOnly());
            } else {
                AccountPackageOnPremisePriceRange priceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(accountPackage, usersNb);
                if (priceRange == null) {
                    return new ResponseEntity(
                            new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
                }
                // The same in-progress guard is applied to on-premise upgrades.
                AccountUpgradeStatus accountUpgradeStatus = accountUpgradeService.getLastByAccount(account);
                if (accountUpgradeStatus != null && accountUpgradeStatus.getStatus().equals(AccountUpgradeStatuses.IN_PROGRESS)) {
                    return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.UPGRADE_IS_IN_PROGRESS_ALREADY.name()), HttpStatus.BAD_REQUEST);
                }
                upgradeStatus = upgradeOnPremiseAccount(account, accountPackage, priceRange, accountUpgradePostData.getWithEstimatedCharge(),
                        accountUpgradePostData.getWithActiveUsersOnly());
            }
            // Null means no charge was sent, because there is no payment method or the amount came
            // to 0, or the payment service returned null; all are answered as
            // INVALID_UPGRADE_PAYMENT.
            if (upgradeStatus == null) {
                return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.INVALID_UPGRADE_PAYMENT.name()), HttpStatus.BAD_REQUEST);
            }
            // Success answers 200, unlike the 201 of the add-users POST.
            return new ResponseEntity<>(new AccountUpgradeStatusData(upgradeStatus.getStatus().name(),
                    upgradeStatus.getId().toString(), systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue()), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    @ApiOperation(value = "Get upgrade status")
    @GetMapping(value = "/{accountName}/status/{statusId}")
    public ResponseEntity getUpgradeStatusByAccount(@PathVariable("accountName") String accountName,
                                                    @PathVariable("statusId") String statusId) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account = accountService.getByName(accountName);
        ResponseEntity userAccountValidity = checkUserAccountValidity(connectedUser, account);
        if (userAccountValidity != null) {
            return userAccountValidity;
        }
        try {
            // The id is parsed and looked up directly; a malformed id reaches the catch, an
            // unknown one gives 404 NO_UPGRADE_STATUS.
            AccountUpgradeStatus upgradeStatus = accountUpgradeService.get(UUID.fromString(statusId));
            if (upgradeStatus == null) {
                return new ResponseEntity(new MessageResponseData(AccountUpgradeControllerResponseMessages.NO_UPGRADE_STATUS.name()),
                        HttpStatus.NOT_FOUND);
            } else {
                return new ResponseEntity(new AccountUpgradeStatusData(upgradeStatus.getStatus().name(),
                        upgradeStatus.getId().toString(),
                        systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue()),
                        HttpStatus.OK);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(AccountPackageControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    private AccountUpgradeStatus upgradeOnPremiseAccount(Account account, AccountPackage accountPackage,
                                                         AccountPackageOnPremisePriceRange accountPackagePriceRange, Boolean withEstimatedCharge,
                                                         Boolean withActiveUsersOnly) {
        // Recomputes the user count from the flag instead of taking the caller's value; both come
        // from the same inputs.
        int usersNb = withActiveUsersOnly ? account.getActiveUsers().size() : account.getMaxUsersNumber();
        Double amountToPay;
        // With an estimate the amount depends on billing: perpetual accounts pay the per-user
        // price difference, others pay the remaining days of the range's annual price.
        if (withEstimatedCharge) {
            // remainingDays stays 0 when the stored annual price is 0, which skips the expiry
            // lookup and makes the annual estimate 0.
            long remainingDays = account.getAnnualPrice() != 0.0 ? accountService.getRemainingDaysBeforeExpiration(account) : 0;
            if (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
                // The old per-user price is the stored perpetual total over usersNb; e.g. 1000
                // over 10 users is 100, a range at 120 gives a difference of 20 and an amount of
                // 200, and a range at 80 also gives 200 because the difference is taken as
                // absolute.
                Double oldPrice = (account.getPerpetualPrice()) / usersNb;
                Double diffPrice = oldPrice > accountPackagePriceRange.getPerpetualPrice() ? oldPrice - accountPackagePriceRange.getPerpetualPrice()
                        : accountPackagePriceRange.getPerpetualPrice() - oldPrice;
                amountToPay = diffPrice * usersNb;
            } else {
                // E.g. 73 remaining days with a range annual price of 365 gives 73; the range
                // price enters once, not multiplied by usersNb.
                amountToPay = remainingDays * ((accountPackagePriceRange.getAnnualPrice()) / 365);
            }
        } else {
            // Without an estimate the full per-user price times usersNb is charged, e.g. 120 × 10
            // = 1200 for perpetual billing.
            if (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
                amountToPay = (accountPackagePriceRange.getPerpetualPrice()) * usersNb;
            } else {
                amountToPay = usersNb * accountPackagePriceRange.getAnnualPrice();
            }
        }
        // A charge is sent only when a payment method exists and the amount is non-zero; otherwise
        // null goes back and the endpoint answers INVALID_UPGRADE_PAYMENT.
        if (!account.getPaymentMethods().isEmpty() && amountToPay != 0.0) {
            return paymentService.payForUpgradeAccount(account, accountPackage, amountToPay, withEstimatedCharge, withActiveUsersOnly);
        }
        return null;
    }

    private AccountUpgradeStatus upgradeAccount(Account account, AccountPackage accountPackage,
                                                AccountPackagePriceRange accountPackagePriceRange, boolean withEstimatedCharge,
                                                Boolean withActiveUsersOnly) throws StripeException {
        // The user count is derived here from the flag in the same way the endpoint derived it.
        int usersNb = withActiveUsersOnly ? account.getActiveUsers().size() : account.getMaxUsersNumber();
        Double amountToPay;
        if (withEstimatedCharge) {
            // The estimate prorates the new monthly total over a 30-day month: price 10 × 5 users
            // = 50, and 15 remaining days give 15 × 50 / 30 = 25.
            Double newMonthlyPrice = accountPackagePriceRange.getPrice() * usersNb;
            // A zero stored monthly price skips the expiry lookup and makes the estimate 0, which
            // then blocks the payment call below.
            long remainingDays = account.getMonthlyPrice() != 0.0
                    ? accountService.getRemainingDaysBeforeExpiration(account)
                    : 0;
            amountToPay = remainingDays * (newMonthlyPrice / 30);
        } else {
            // Without an estimate, monthly billing charges one month (10 × 5 = 50) and any other
            // periodicity a discounted year: 5 × 12 × 10 × (1 − 20 / 100) = 480 at a 20 percent
            // package discount.
            if (account.getBillingPeriodicity().equals(BillingPeriodicity.MONTHLY.name())) {
                amountToPay = (accountPackagePriceRange.getPrice()) * usersNb;
            } else {
                amountToPay = usersNb * (12 * (accountPackagePriceRange.getPrice())
                        * (1 - (accountPackage.getAnnualDiscount() / 100.0)));
            }
        }
        // Same gate as the on-premise helper: a payment method and a non-zero amount are both
        // needed.
        if (!account.getPaymentMethods().isEmpty() && amountToPay != 0.0) {
            return paymentService.payForUpgradeAccount(account, accountPackage, amountToPay, withEstimatedCharge,
                    withActiveUsersOnly);
        }
        return null;
    }

    private AccountUpgradeData buildUpgradeData(Account account, AccountPackage accountPackage,
                                                AccountPackagePriceRange accountPackagePriceRange, int usersNb) {
        // The monthly total is the range's per-user price times usersNb, and the annual total
        // takes twelve months less the package discount, e.g. 10 × 5 = 50 and 12 × 50 × 0.8 = 480
        // at 20 percent.
        Double newMonthlyPrice = accountPackagePriceRange.getPrice() * usersNb;
        // The cast makes the discount division floating point, so a discount of 15 yields 0.15.
        Double newAnnualPrice = 12
                * newMonthlyPrice
                * (1 - ((double) accountPackage.getAnnualDiscount() / 100));
        // new BigDecimal(double) keeps the exact binary value of the double; setScale(2, HALF_UP)
        // below rounds it to two decimals for display.
        BigDecimal newMonthlyPriceBD = new BigDecimal(newMonthlyPrice.doubleValue());
        BigDecimal newAnnualPriceBD = new BigDecimal(newAnnualPrice.doubleValue());

        // As in upgradeAccount, a zero stored monthly price leaves remainingDays and the estimate
        // at 0, so the preview matches what would be charged.
        long remainingDays = account.getMonthlyPrice() != 0.0 ? accountService.getRemainingDaysBeforeExpiration(account) : 0;
        Double estimatedCharge = remainingDays * (newMonthlyPrice / 30);
        BigDecimal estimatedChargeBD = new BigDecimal(estimatedCharge.doubleValue());
        // The second argument is the perpetual price, empty for SaaS; the response also carries
        // the account end date and the day count that fed the estimate.
        return new AccountUpgradeData(newAnnualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), "",
                newMonthlyPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                estimatedChargeBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                account.getEndDate(), remainingDays);
    }

    private AccountUpgradeData buildOnPremiseUpgradeData(Account account, AccountPackage accountPackage,
                                                         AccountPackageOnPremisePriceRange priceRange) {
        // Totals use the seat limit, e.g. a range annual price of 100 and perpetual price of 500
        // for 10 users give 1000 and 5000.
        int usersNb = account.getMaxUsersNumber();
        Double annualPrice = priceRange.getAnnualPrice() * usersNb;
        BigDecimal annualPriceBD = new BigDecimal(annualPrice.doubleValue());
        Double perpetualPrice = priceRange.getPerpetualPrice() * usersNb;
        BigDecimal perpetualPriceBD = new BigDecimal(perpetualPrice.doubleValue());

        // remainingDays is keyed on the stored annual price, matching upgradeOnPremiseAccount.
        long remainingDays = account.getAnnualPrice() != 0.0
                ? accountService.getRemainingDaysBeforeExpiration(account) : 0;
        Double estimatedCharge = 0.0;

        // Perpetual accounts get the absolute per-user difference times users; others get
        // remaining days of the annual total, e.g. 73 days of 1000 gives 1000 / 365 × 73 = 200.
        if (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
            Double oldPrice = (account.getPerpetualPrice()) / usersNb;
            Double diffPrice = oldPrice > priceRange.getPerpetualPrice() ? oldPrice - priceRange.getPerpetualPrice()
                    : priceRange.getPerpetualPrice() - oldPrice;
            estimatedCharge = diffPrice * usersNb;
        } else {
            estimatedCharge = remainingDays * (annualPrice / 365);
        }

        BigDecimal estimatedChargeBD = new BigDecimal(estimatedCharge.doubleValue());
        // The monthly slot is left empty for on-premise.
        return new AccountUpgradeData(annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                perpetualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), "",
                estimatedChargeBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                account.getEndDate(), remainingDays);

    }

    private AccountUpgradeData buildUpgradeDataForAddUsers(Account selectedAccount, int addedUsersNb) {
        Double estimatedCharge = 0.0;
        Double newMonthlyPrice = 0.0, newAnnualPrice = 0.0;
        // The total seat count after the addition selects the price range used below.
        int totalUsersNb = selectedAccount.getMaxUsersNumber() + addedUsersNb;
        long remainingDays = selectedAccount.getMonthlyPrice() != 0.0
                ? accountService.getRemainingDaysBeforeExpiration(selectedAccount)
                : 0;
        // Prices are looked up only when a payment method exists; without one every amount stays
        // 0.00.
        if (!selectedAccount.getPaymentMethods().isEmpty()) {
            AccountPackagePriceRange accountPackagePriceRange = accountPackageService
                    .findPriceRangeByPackageAndUsersNb(selectedAccount.getAccountPackage(), totalUsersNb);
            // Worked through: 5 seats plus 3 gives 8, and a range price of 10 with 15 remaining
            // days gives an estimate of 3 × 15 × 10 / 30 = 15.
            newMonthlyPrice = accountPackagePriceRange.getPrice();
            estimatedCharge = addedUsersNb * remainingDays * (newMonthlyPrice / 30);
        }
        // Totals are scaled only when the stored monthly price is non-zero: 10 × 8 = 80 monthly
        // and 12 × 80 × 0.8 = 768 yearly at a 20 percent account discount; otherwise the monthly
        // value stays the per-user price and the annual value stays 0.
        if (selectedAccount.getMonthlyPrice() != 0.0) {
            newMonthlyPrice = newMonthlyPrice * totalUsersNb;
            // This discount is read from the account, not from the package as in buildUpgradeData.
            newAnnualPrice = 12 * newMonthlyPrice * (1 - (selectedAccount.getPriceAnnualDiscount() / 100.0));
        }
        BigDecimal newMonthlyPriceBD = new BigDecimal(newMonthlyPrice.doubleValue());
        BigDecimal newAnnualPriceBD = new BigDecimal(newAnnualPrice.doubleValue());
        BigDecimal estimatedChargeBD = new BigDecimal(estimatedCharge.doubleValue());
        return new AccountUpgradeData(newAnnualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), "",
                newMonthlyPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                estimatedChargeBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), selectedAccount.getEndDate(),
                remainingDays);
    }

    private AccountUpgradeData buildOnPremiseUpgradeDataForAddUsers(Account selectedAccount, int addedUsersNb) {
        Double estimatedCharge = 0.0;
        Double newMonthlyPrice = 0.0, newAnnualPrice = 0.0, newPerpetualPrice = 0.0;
        AccountPackageOnPremisePriceRange accountPackagePriceRange;
        int totalUsersNb = selectedAccount.getMaxUsersNumber() + addedUsersNb;
        // remainingDays here is keyed on the stored monthly price, not on the annual price the
        // other on-premise helpers use.
        long remainingDays = selectedAccount.getMonthlyPrice() != 0.0
                ? accountService.getRemainingDaysBeforeExpiration(selectedAccount)
                : 0;
        if (!selectedAccount.getPaymentMethods().isEmpty()) {
            accountPackagePriceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(selectedAccount.getAccountPackage(),
                    totalUsersNb);
            // Perpetual: the old per-user price is the stored perpetual total over current seats,
            // and the absolute difference is charged per added seat; e.g. 1000 / 10 = 100 against
            // 120 gives 20 × 3 = 60, and the per-user range price is reported as the new perpetual
            // price.
            if (selectedAccount.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
                Double oldPrice = (selectedAccount.getPerpetualPrice()) / selectedAccount.getMaxUsersNumber();
                Double diffPrice = oldPrice > accountPackagePriceRange.getPerpetualPrice() ? oldPrice - accountPackagePriceRange.getPerpetualPrice()
                        : accountPackagePriceRange.getPerpetualPrice() - oldPrice;
                estimatedCharge = diffPrice * addedUsersNb;
                newPerpetualPrice = accountPackagePriceRange.getPerpetualPrice();
            } else {
                // Annual: added × remaining days × annual / 365, e.g. 3 × 73 × 365 / 365 = 219,
                // and the per-user range price is reported as the new annual price.
                newAnnualPrice = accountPackagePriceRange.getAnnualPrice();
                estimatedCharge = addedUsersNb * remainingDays * (accountPackagePriceRange.getAnnualPrice() / 365);
            }
        }

        // The monthly amount is always 0.00 on this path.
        BigDecimal newMonthlyPriceBD = new BigDecimal(newMonthlyPrice.doubleValue());
        BigDecimal newAnnualPriceBD = new BigDecimal(newAnnualPrice.doubleValue());
        BigDecimal newPerpetualPriceBD = new BigDecimal(newPerpetualPrice.doubleValue());
        BigDecimal estimatedChargeBD = new BigDecimal(estimatedCharge.doubleValue());
        return new AccountUpgradeData(newAnnualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                newPerpetualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                newMonthlyPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                estimatedChargeBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), selectedAccount.getEndDate(),
                remainingDays);
    }

    private AccountUpgradeStatus upgradeAccountUsers(Account account, AccountPackagePriceRange priceRange,
                                                     Integer addedUsersNb, Boolean withEstimatedCharge) {
        // With no payment method the seats are granted at once and a success status is saved, with
        // the current package as both of its package references.
        if (account.getPaymentMethods().isEmpty()) {
            updateAccountUsersNb(account, addedUsersNb, priceRange);
            return accountUpgradeService.save(new AccountUpgradeStatus(AccountUpgradeStatuses.UPGRADE_USERS_SUCCESS,
                    account, account.getAccountPackage(), account.getAccountPackage(), false));
        } else {
            // With payment methods and an estimate, the added seats' monthly cost is charged for
            // the remaining days, e.g. 10 × 3 = 30 monthly and 15 days give 15.
            if (withEstimatedCharge) {
                Double newMonthlyPrice = priceRange.getPrice() * addedUsersNb;
                long remainingDays = account.getMonthlyPrice() != 0.0
                        ? accountService.getRemainingDaysBeforeExpiration(account)
                        : 0;
                double amountToPay = remainingDays * (newMonthlyPrice / 30);
                return paymentService.payForUpgradeAccountUsers(account, addedUsersNb, amountToPay, withEstimatedCharge);
            }
        }
        // Payment methods without an estimate fall through to null, which the endpoint answers as
        // INVALID_DATA.
        return null;
    }

    private AccountUpgradeStatus upgradeOnPremiseAccountUsers(Account selectedAccount,
                                                              AccountPackageOnPremisePriceRange accountPackagePriceRange, Integer addedUsersNb,
                                                              Boolean withEstimatedCharge) {
        // Same immediate grant as the SaaS helper when no payment method is stored.
        if (selectedAccount.getPaymentMethods().isEmpty()) {
            updateOnPremiseAccountUsersNb(selectedAccount, addedUsersNb, accountPackagePriceRange);
            return accountUpgradeService
                    .save(new AccountUpgradeStatus(AccountUpgradeStatuses.UPGRADE_USERS_SUCCESS,
                            selectedAccount, selectedAccount.getAccountPackage(),
                            selectedAccount.getAccountPackage(), false));
        }
        Double estimatedCharge = 0.0;
        if (withEstimatedCharge) {
            // The perpetual amount follows the same absolute per-user difference as the preview,
            // e.g. 20 × 3 added seats = 60.
            if (selectedAccount.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name())) {
                Double oldPrice = (selectedAccount.getPerpetualPrice()) / selectedAccount.getMaxUsersNumber();
                Double diffPrice = oldPrice > accountPackagePriceRange.getPerpetualPrice() ? oldPrice - accountPackagePriceRange.getPerpetualPrice()
                        : accountPackagePriceRange.getPerpetualPrice() - oldPrice;
                estimatedCharge = diffPrice * addedUsersNb;
            } else {
                // Annual days are keyed on the stored annual price here, while the add-users
                // preview keys them on the monthly price.
                long remainingDays = selectedAccount.getAnnualPrice() != 0.0
                        ? accountService.getRemainingDaysBeforeExpiration(selectedAccount) : 0;
                estimatedCharge = addedUsersNb * remainingDays * (accountPackagePriceRange.getAnnualPrice() / 365);
            }
            // Payment is requested with the estimate; unlike the package upgrade, a zero amount is
            // still passed on.
            return paymentService.payForUpgradeAccountUsers(selectedAccount, addedUsersNb, estimatedCharge,
                    withEstimatedCharge);
        }
        // Reached when payment methods exist but no estimate was requested.
        return null;
    }

    private void updateAccountUsersNb(Account selectedAccount, int addedUsersNb, AccountPackagePriceRange priceRange) {
        // The seat limit is raised first because the price recomputation below reads the new
        // limit.
        selectedAccount.setMaxUsersNumber(selectedAccount.getMaxUsersNumber() + addedUsersNb);
        // Prices change only when the stored monthly price is non-zero; e.g. 8 seats at 10 gives
        // 80 monthly and 768 yearly at a 20 percent account discount.
        if (selectedAccount.getMonthlyPrice() != 0.0) {
            Double newMonthlyPrice = priceRange.getPrice() * selectedAccount.getMaxUsersNumber();
            Double annualPrice = 12 * newMonthlyPrice
                    * (1 - (selectedAccount.getPriceAnnualDiscount() / 100.0));
            selectedAccount.setMonthlyPrice(newMonthlyPrice);
            selectedAccount.setAnnualPrice(annualPrice);
        }
        // Saving persists the new limit together with any new prices.
        accountService.save(selectedAccount);
    }

    private void updateOnPremiseAccountUsersNb(Account selectedAccount, int addedUsersNb,
                                               AccountPackageOnPremisePriceRange priceRange) {
        selectedAccount.setMaxUsersNumber(selectedAccount.getMaxUsersNumber() + addedUsersNb);
        // Stored perpetual and annual values are multiplied by the new seat limit, which is set
        // just above; e.g. a stored perpetual price of 100 with 5 + 3 seats becomes 800.
        Double perpetualPrice = selectedAccount.getPerpetualPrice() * selectedAccount.getMaxUsersNumber();
        Double annualPrice = selectedAccount.getAnnualPrice() * selectedAccount.getMaxUsersNumber();
        selectedAccount.setAnnualPrice(annualPrice);
        selectedAccount.setPerpetualPrice(perpetualPrice);
        accountService.save(selectedAccount);
    }

    /**
     * Maps a package to the SaaS DTO: topic categories and features are reduced to their names,
     * status 1 becomes the active flag, and each price range gets a derived annual figure.
     */
    private AccountPackageData buildAccountPackageDataItem(AccountPackage accountPackage) {
        return new AccountPackageData(accountPackage.getId().toString(), accountPackage.getName(),
                accountPackage.getAnnualDiscount(), accountPackage.getTrialDays(), accountPackage.getProjectsNb(),
                accountPackage.getTopicsNb(), accountPackage.getAttachmentLimitMb(), accountPackage.getWebTag(),
                accountPackage.getTopicCategories().stream().map(TopicCategory::getName).collect(Collectors.toList()),
                accountPackage.getPackageFeatures().stream().map(Feature::getName).collect(Collectors.toList()),
                accountPackage.getDescription(), accountPackage.getStatus() == 1, accountPackage.getOrder(),
                buildAccountPackagePriceRanges(accountPackage));
    }

    /**
     * Keeps the package's range order and returns an empty list when it has no ranges.
     */
    private List<AccountPackagePriceRangeData> buildAccountPackagePriceRanges(AccountPackage accountPackage) {
        List<AccountPackagePriceRangeData> returnedData = new ArrayList<>();
        for (AccountPackagePriceRange accountPackagePriceRange : accountPackage.getPriceRanges()) {
            returnedData.add(buildAccountPackagePriceRange(accountPackagePriceRange));
        }
        return returnedData;
    }

    private AccountPackagePriceRangeData buildAccountPackagePriceRange(
            AccountPackagePriceRange accountPackagePriceRange) {
        // Each range shows its monthly per-user price and a derived annual price with two
        // decimals; e.g. 12.50 with a 10 percent package discount gives 12 × 12.5 × 0.9 = 135.00.
        Double monthlyPrice = accountPackagePriceRange.getPrice();
        BigDecimal priceBD = new BigDecimal(monthlyPrice.doubleValue());

        Double annualPrice = 12 * monthlyPrice
                * (1 - ((double) accountPackagePriceRange.getAccountPackage().getAnnualDiscount() / 100));
        BigDecimal annualPriceBD = new BigDecimal(annualPrice.doubleValue());

        // Arguments run id, monthly price, minimum users, maximum users, annual price.
        return new AccountPackagePriceRangeData(accountPackagePriceRange.getId().toString(),
                priceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), accountPackagePriceRange.getMinUsersNb(),
                accountPackagePriceRange.getMaxUsersNb(),
                annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    /**
     * Same mapping as the SaaS item, but without the annual discount and with on-premise price
     * ranges.
     */
    private OnPremiseAccountPackageData buildOnpremiseAccountPackageDataItem(AccountPackage accountPackage) {
        return new OnPremiseAccountPackageData(accountPackage.getId().toString(), accountPackage.getName(),
                accountPackage.getTrialDays(), accountPackage.getProjectsNb(), accountPackage.getTopicsNb(),
                accountPackage.getAttachmentLimitMb(), accountPackage.getWebTag(),
                accountPackage.getTopicCategories().stream().map(TopicCategory::getName).collect(Collectors.toList()),
                accountPackage.getPackageFeatures().stream().map(Feature::getName).collect(Collectors.toList()),
                accountPackage.getDescription(), accountPackage.getStatus() == 1, accountPackage.getOrder(),
                buildAccountPackageOnPremisePriceRanges(accountPackage));
    }

    private List<OnPremiseAccountPackagePriceRangeData> buildAccountPackageOnPremisePriceRanges(
            AccountPackage accountPackage) {
        List<OnPremiseAccountPackagePriceRangeData> returnedData = new ArrayList<>();
        // Reads the on-premise ranges, not the SaaS ones used by buildAccountPackagePriceRanges.
        for (AccountPackageOnPremisePriceRange accountPackagePriceRange : accountPackage.getOnPremisePriceRanges()) {
            returnedData.add(buildAccountPackageOnPremisePriceRange(accountPackagePriceRange));
        }
        return returnedData;
    }

    private OnPremiseAccountPackagePriceRangeData buildAccountPackageOnPremisePriceRange(
            AccountPackageOnPremisePriceRange accountPackagePriceRange) {
        Double annualPrice = accountPackagePriceRange.getAnnualPrice();
        BigDecimal annualPriceBD = new BigDecimal(annualPrice.doubleValue());
        Double perpetualPrice = accountPackagePriceRange.getPerpetualPrice();
        BigDecimal perpetualPriceBD = new BigDecimal(perpetualPrice.doubleValue());

        // The perpetual price takes the second position, before the user bounds, and the annual
        // price comes last, both rounded half-up to two decimals.
        return new OnPremiseAccountPackagePriceRangeData(accountPackagePriceRange.getId().toString(),
                perpetualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                accountPackagePriceRange.getMinUsersNb(),
                accountPackagePriceRange.getMaxUsersNb(),
                annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }
}
