/*
 * Serves the REST endpoints under /account-settings for reading an account's settings, patching a
 * few of them, and checking how close the account is to expiring. Each of the three endpoints
 * resolves the logged-in user, loads the account by its path name and applies the same guard: an
 * unknown name gives 404, a non-super-administrator asking about another account gives 400, and an
 * IllegalArgumentException from the lookup gives 400 with INVALID_DATA. After the guard, reads go
 * through one of two builder methods that depend on the license type from the injected
 * configuration, and updates go through patchAccount.
 */
package com.ralvetro.qacoverage.rest.account.settings;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.settings.dto.AccountExpirationCheckData;
import com.ralvetro.qacoverage.rest.account.settings.dto.AccountSettingsControllerResponseMessages;
import com.ralvetro.qacoverage.rest.account.settings.dto.AccountSettingsData;
import com.ralvetro.qacoverage.rest.account.settings.dto.AccountSettingsPatchData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <b>
 * Controller dedicated to  Account Settings
 * </b>
 *
 */
@RestController
@RequestMapping("/account-settings")
@CrossOrigin("*")
@Api(value = "/account-settings", consumes = "application/json, application/xml")
public class AccountSettingsController {

    @Autowired
    private AccountService accountService;

    @Autowired
    private TopicService topicService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private BillingPaymentMethodService billingPaymentMethodService;
    
    /**
     * Filled by the private setter below; both builder methods read its license type.
     */
    private ApplicationLicenseConfiguration licenseConfig ;

    @Autowired
    private void setApplicationLicenseConfiguration(ApplicationLicenseConfiguration licenseConf) {
        this.licenseConfig = licenseConf;
    }

    @ApiOperation("Get   Account settings  by accountName")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
    @GetMapping(value = "/{accountName}", produces = "application/json")
    public ResponseEntity getAccountSettingsByName(@PathVariable String accountName) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // The connected user is resolved before the account lookup; its account name drives the
        // access check and, later, the time zone used to format dates.
        User connectedUser = userService
                .getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account;
        try {
            account = accountService.getByName(accountName);
            // A missing account answers 404 before the access check runs, so an unknown name
            // returns NOT_FOUND even to users of another account.
            if (account == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(AccountSettingsControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            } else if (!connectedUser.isSuperAdministrator()
                    && !accountName.equalsIgnoreCase(connectedUser.getAccount().getName())) {

                // Reached when a user who is not a super administrator names an account other than
                // their own; names are compared ignoring case, so Demo and demo match.
                return new ResponseEntity<>(
                        new MessageResponseData(BillingControllerResponseMessages.INVALID_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException thrown by the name lookup is reported as INVALID_DATA
            // instead of propagating.
            return new ResponseEntity<>(
                    new MessageResponseData(AccountSettingsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // Checked exceptions declared by buildAccountSettingsData propagate out of this method.
        return new ResponseEntity<>(buildAccountSettingsData(account ,connectedUser), HttpStatus.OK);

    }

    /**
     * Applies the same account guard as the read endpoint, then patches only the fields the body
     * fills in and answers ACCOUNT_UPDATED.
     */
    @ApiOperation("Update account settings")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
    @PatchMapping(value = "/{accountName}",consumes = "application/json")
    public ResponseEntity updateAccount(@PathVariable String accountName,
            @RequestBody AccountSettingsPatchData accountSettingsPatchData) {
        User connectedUser = userService
                .getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account;
        try {
            account = accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(AccountSettingsControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            } else if (!connectedUser.isSuperAdministrator()
                    && !accountName.equalsIgnoreCase(connectedUser.getAccount().getName())) {

                return new ResponseEntity<>(
                        new MessageResponseData(BillingControllerResponseMessages.INVALID_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(AccountSettingsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // patchAccount saves the account even when the body changed nothing.
        patchAccount(account, accountSettingsPatchData);
        return new ResponseEntity<>(
                new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_UPDATED.name()),
                HttpStatus.OK);
    }

    @ApiOperation("Check account expiration")
    @GetMapping("/check-expiration/{accountName}")
    public ResponseEntity checkAccountValidity(@PathVariable String accountName) {
        User connectedUser = userService
                .getUserByUsername(new QacoverageUtils().getConnectedUser());
        Account account;
        try {
            account = accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(AccountSettingsControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            } else if (!connectedUser.isSuperAdministrator()
                    && !accountName.equalsIgnoreCase(connectedUser.getAccount().getName())) {

                return new ResponseEntity<>(
                        new MessageResponseData(BillingControllerResponseMessages.INVALID_ACCOUNT.name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(AccountSettingsControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(buildAccountExpirationCheckData(account), HttpStatus.ACCEPTED);
    }

    /**
     * Status and remaining days stay 0 and the alert cause stays empty unless the license check
     * passes; under SAAS a non-SAAS account gets these defaults.
     */
    private AccountExpirationCheckData buildAccountExpirationCheckData(Account account) {
        int accountStatus = 0;
        long remainingDays = 0;
        String alertCause = "";
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())
                || (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) && account
                        .getLicenseType().equals(AccountLicenseTypes.SAAS.name()))) {
            accountStatus = accountService.getAccountStatus(account);
            // Only status 1 triggers the remaining-days lookup and a payment cause: no payment
            // method gives NO_PAYMENT_METHOD, a non-recurrent one gives PAYMENT_NOT_RECURRENT, and
            // a recurrent one leaves the cause empty.
            if (accountStatus == 1) {
                remainingDays = accountService.getRemainingDaysBeforeExpiration(account);
                BillingPaymentMethod paymentMethod = billingPaymentMethodService.getPaymentMethodByAccountId(account);
                if (paymentMethod == null) {
                    alertCause = "NO_PAYMENT_METHOD";
                } else if (!paymentMethod.isRecurrent()) {
                    alertCause = "PAYMENT_NOT_RECURRENT";
                }
            } 
        }
        // Manager e-mails and the support address are added whatever the license; the address
        // comes from the support_team_mail parameter of the qacoverage account, not of the account
        // being checked.
        return new AccountExpirationCheckData(accountStatus, remainingDays, alertCause,
                accountService.getAccountSettingsManagersEmails(account),
                systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue());
    }

    /**
     * <b>
     * Method to update account data
     * </b>
     *
     * @param account
     * @param accountSettingsPatchData
     */
    private void patchAccount(Account account, AccountSettingsPatchData accountSettingsPatchData) {
        // Each field is copied only when the body supplies a usable value, so absent fields keep
        // their stored values.
        if (!QacoverageUtils.isNullOrEmpty(accountSettingsPatchData.getLocaleName())) {
            account.setLocaleName(accountSettingsPatchData.getLocaleName());
        }
        if (accountSettingsPatchData.getTimezone() != null && !QacoverageUtils.isNullOrEmpty(accountSettingsPatchData.getTimezone())) {
            account.setTimezone(accountSettingsPatchData.getTimezone());
        }
        // Null and 0 both mean leave unchanged for the two numeric settings, so a patch can never
        // set either of them to 0.
        if (accountSettingsPatchData.getDisplayLastUsedProject() != null
                && accountSettingsPatchData.getDisplayLastUsedProject() != 0) {
            account.setDisplayLastUsedProject(accountSettingsPatchData.getDisplayLastUsedProject());
        }
        if (accountSettingsPatchData.getNotificationPollingFrequency() != null
                && accountSettingsPatchData.getNotificationPollingFrequency() != 0) {
            account.setNotificationPollingFrequency(accountSettingsPatchData.getNotificationPollingFrequency());
        }

        // Saved unconditionally, even when no field was copied.
        accountService.save(account);
    }
    private AccountSettingsData buildAccountSettingsData(Account account ,User connectedUser) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException {
        // The creation date is formatted in the time zone of the connected user's own account, not
        // the displayed one, so a super administrator viewing another account sees it in their own
        // zone; TimeZone.getTimeZone falls back to GMT for an unknown ID.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        
        // Rounds the used attachment size to two decimals half-up through BigDecimal, so 7.456
        // becomes 7.46 and 7.4 stays 7.4.
        double actualAttachmentSize = account.getActualAttachmentSizeMb();
        BigDecimal actualAttachmentSizeBD = new BigDecimal(actualAttachmentSize);
        actualAttachmentSize = actualAttachmentSizeBD.setScale(2, RoundingMode.HALF_UP).doubleValue();
        
        List<String> features = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        // These limits are returned as stored unless the on-premise branch below decodes them.
        int maxUsersNb = account.getMaxUsersNumber();
        int maxTopicsNb = account.getMaxTopicsNumber();
        int maxProjectNb = account.getMaxProjectsNumber();
        
        if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
            // On-premise licenses store features, categories and limits in encoded form
            for (Features feature : Features.values()) {
                // Each feature name is encoded with the original machine id and kept only if the
                // stored list holds that exact encoded element; the result lists plain names in
                // enum order.
                if(account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
                    features.add(feature.name());
                }            
            }
            for (TopicCategories cat : TopicCategories.values()) {
                if(account.getTopicCategoriesStr().contains(LicenseValuesCryptor.sha1Encode(cat.name(), licenseConfig.getOriginalMachineId())))
                    categories.add(cat.name());
            }
            // Integer arithmetic decodes the stored limits: stored users 15 gives 15/3-2 = 3,
            // topics 9 gives (9+3)/4 = 3, and projects 11 gives (11-2)/3 = 3, with division
            // truncating.
            maxUsersNb = (maxUsersNb/3) -2;
            maxTopicsNb = (maxTopicsNb+3)/4;
            maxProjectNb = (maxProjectNb-2)/3;
        } else {
            // For SaaS and any other license type, the stored lists are used as they are,
            // unfiltered.
            features = account.getAccountFeaturesStr();
            categories = account.getTopicCategoriesStr();
        }
        
        // User and project counts come from the account's loaded collections, while the topic
        // count comes from a topic-service query.
        AccountSettingsData data = new AccountSettingsData(
                account.getId().toString(), 
                account.getName(),
                account.getPackageName(),
                account.getLanguage().getCode(), 
                dateFormatter.format(account.getCreatedAt()), 
                account.getTimezone(), 
                account.getLocaleName(),
                maxUsersNb, 
                maxProjectNb, 
                maxTopicsNb, 
                account.getAttachmentLimitMb(),
                actualAttachmentSize, 
                account.getDisplayLastUsedProject(),
                account.getNotificationPollingFrequency(), 
                categories, 
                features,
                account.getUsers().size(), 
                account.getProjects().size(), 
                topicService.getAllInAccount(account).size());
        return data;
    }
}
