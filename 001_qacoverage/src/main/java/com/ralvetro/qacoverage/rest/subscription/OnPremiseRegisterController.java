/*
 * Exposes HTTP endpoints that register a new on-premise account, report the progress of that
 * registration, and delete its status record. A registration request is checked step by step
 * against the language, the package, the billing cycle, existing users, the password rules and the
 * package's per-user price ranges, and the first failure returns an error message. On success,
 * createAccount builds and saves the account with prices scaled by the user count and attaches a
 * signed registration token. The email and password are then handed to the account service.
 * Clients send the returned token back in the account-token header to poll or delete the
 * registration status.
 */
package com.ralvetro.qacoverage.rest.subscription;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountRegistrationStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackageOnPremisePriceRange;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountPackageTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountRegistrationStatuses;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.rest.subscription.dto.OnPremiseRegisterData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static com.ralvetro.qacoverage.rest.subscription.dto.RegisterControllerResponseMessages.*;
import static com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages.INVALID_PASSWORD;

@RestController
@RequestMapping(value = "/on-premise/register")
@CrossOrigin("*")
@Api(value = "/on-premise/register", consumes = MediaType.APPLICATION_JSON_VALUE + ", " + MediaType.APPLICATION_XML_VALUE)
public class OnPremiseRegisterController {

    @Autowired
    private AccountService accountService;

    @Autowired
    private AccountPackageService accountPackageService;

    @Autowired
    private LanguageService languageService;

    @Autowired
    private UserService userService;

    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Copied into every created account as its notification polling frequency.
     */
    @Value("${notification.polling.frequency.seconds}")
    private int notificationPollingFrequency;

    @Autowired
    TopicLinkTypeService topicLinkTypeService;

    /**
     * Shared across requests; it supplies the random nonce that makes each registration token
     * distinct.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Returns 201 with the registration token and status on success; every rejection returns a
     * MessageResponseData that names the reason.
     */
    @ApiOperation(value = "Register to a package")
    @PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity register(@RequestBody OnPremiseRegisterData registerData) throws Exception {

        // The checks run left to right and stop at the first failure. So the email format is
        // tested only after the email is known to be non-empty, and the language is looked up only
        // once it is non-empty. A user count of zero is rejected just like a missing one.
        if (QacoverageUtils.isNullOrEmpty(registerData.getEmail()) || QacoverageUtils.isNullOrEmpty(registerData.getPassword()) || QacoverageUtils.isNullOrEmpty(registerData.getBillingCycle()) || !QacoverageUtils.isValidEmail(registerData.getEmail()) || registerData.getUsersNumber() == null || registerData.getUsersNumber() == 0 || QacoverageUtils.isNullOrEmpty(registerData.getLanguage()) || languageService.getByCode(registerData.getLanguage()) == null || QacoverageUtils.isNullOrEmpty(registerData.getPackageWebTag())) {
            return new ResponseEntity<>(new MessageResponseData(INVALID_DATA.name())
            , HttpStatus.BAD_REQUEST);
        }

        AccountPackage selectedPackage = accountPackageService.getByWebTag(registerData.getPackageWebTag());
        // A package with status 0 is treated as absent.
        if (selectedPackage == null || selectedPackage.getStatus() == 0) {
            return new ResponseEntity<>(new MessageResponseData(PACKAGE_NOT_FOUND.name())
            , HttpStatus.NOT_FOUND);
        }

        // The comparison ignores case, so a stored type of on_premise also passes; any other type
        // gets 404.
        if (!selectedPackage.getType().equalsIgnoreCase(AccountPackageTypes.ON_PREMISE.name())) {
            return new ResponseEntity(new MessageResponseData(PACKAGE_NOT_VALID.name()), HttpStatus.NOT_FOUND);

        }

        // Only yearly or perpetual billing is accepted, in any letter case.
        if (!(registerData.getBillingCycle().equalsIgnoreCase(BillingPeriodicity.YEARLY.name()) || registerData.getBillingCycle().equalsIgnoreCase(BillingPeriodicity.PERPETUAL.name()))) {
            return new ResponseEntity<>(new MessageResponseData(WRONG_BILLING_PERIODICITY.name())
            , HttpStatus.BAD_REQUEST);
        }

        // The email must not already belong to an on-premise account user; a clash answers 401.
        if (userService.getUserByEmailAndAccountIsOnPremise(registerData.getEmail()) != null) {
            return new ResponseEntity<>(new MessageResponseData(EMAIL_ALREADY_USED.name())
                    , HttpStatus.UNAUTHORIZED);
        }

        if (!QacoverageUtils.checkValidPassword(registerData.getPassword())) {
            return new ResponseEntity<>(new MessageResponseData(INVALID_PASSWORD.name())
            , HttpStatus.BAD_REQUEST);
        }

        // Picks the package's price range that covers the requested user count; if no range covers
        // it, registration stops before anything is saved.
        AccountPackageOnPremisePriceRange priceRange = accountPackageService.findOnPremisePriceRangeByPackageAndUsersNb(selectedPackage, registerData.getUsersNumber());
        if (priceRange == null) {
            return new ResponseEntity<>(new MessageResponseData(ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name())
            , HttpStatus.BAD_REQUEST);
        }

        Account createdAccount = registerUser(selectedPackage, priceRange, registerData);

        LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
        // Index 0 holds the status that generateRegistrationToken added while the account was
        // built.
        returnedData.put("registrationToken", createdAccount.getAccountRegistrationStatuses().get(0).getToken());
        returnedData.put("registrationStatus", createdAccount.getAccountRegistrationStatuses().get(0).getStatus().name());
        return new ResponseEntity<>(returnedData, HttpStatus.CREATED);

    }

    /**
     * Looks up the registration by the token that register returned; an unknown token gives 404.
     */
    @ApiOperation(value = "Check registration status", notes = "")
    @GetMapping(value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getRegistrationStatus(@RequestHeader(value = "account-token") String token) {

        AccountRegistrationStatus status = accountService.getRegistrationStatusByToken(token);
        if (status == null) {
            return new ResponseEntity<>(new MessageResponseData(ERROR_SUBSCRIPTION.name())
            , HttpStatus.NOT_FOUND);
        }
        LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
        returnedData.put("registrationStatus", status.getStatus().name());
        return new ResponseEntity<>(returnedData, HttpStatus.OK);

    }

    /**
     * Passes the status found by token to the account service for deletion; an unknown token gives
     * 404.
     */
    @ApiOperation(value = "Delete registration token", notes = "")
    @DeleteMapping(value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteRegistrationStatus(@RequestHeader(value = "account-token") String token) {

        AccountRegistrationStatus status = accountService.getRegistrationStatusByToken(token);
        if (status == null) {
            return new ResponseEntity<>(new MessageResponseData(ERROR_SUBSCRIPTION.name())
                    , HttpStatus.NOT_FOUND);
        }

        accountService.deleteRegistrationStatus(status);
        return new ResponseEntity<>(new MessageResponseData(REGISTRATION_STATUS_DELETED.name())
                , HttpStatus.OK);

    }

    /**
     * The account is already saved inside createAccount when processOnPremiseRegistration receives
     * it together with the raw email and password.
     */
    private Account registerUser(AccountPackage selectedPackage, AccountPackageOnPremisePriceRange priceRange, OnPremiseRegisterData registerData) throws Exception {

        Account createdAccount = createAccount(selectedPackage, priceRange, registerData);
        accountService.processOnPremiseRegistration(registerData.getEmail(), registerData.getPassword(), createdAccount, selectedPackage);

        return createdAccount;

    }

    /**
     * Builds the account from the package and price range, with a span starting now and ending
     * after the trial or far in the future. It copies the package's topic categories and features,
     * attaches a registration token, and saves the account.
     */
    private Account createAccount(AccountPackage selectedPackage, AccountPackageOnPremisePriceRange priceRange, OnPremiseRegisterData registerData) {

        Date groupStartDate = new Date();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The language code EN, in any case, maps to locale en-ca; every other accepted code maps
        // to fr.
        String localeName = registerData.getLanguage().equalsIgnoreCase("EN") ? "en-ca" : "fr";

        Double monthlyPrice = 0.0;
        // Range prices are per user: for example, an annual price of 12.0 with 5 users gives 60.0.
        // The monthly price is always 0.0.
        Double annualPrice = priceRange.getAnnualPrice() * registerData.getUsersNumber();
        Double perpetualPrice = priceRange.getPerpetualPrice() * registerData.getUsersNumber();

        // paid packages start with a trial period, free ones get a far-future end date
        if (annualPrice != 0) {
            // Trial days are stored as text and parsed here, so a non-numeric value throws
            // NumberFormatException after the request has passed validation.
            calendar.add(Calendar.DATE, Integer.parseInt(selectedPackage.getTrialDays()));
        } else {
            // Only the year changes, so the month, day and time of day stay as they are now in
            // UTC.
            calendar.set(Calendar.YEAR, 2100);
        }
        Date groupEndDate = calendar.getTime();
        List<Feature> features = selectedPackage.getPackageFeatures();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // The account name is the current time in epoch milliseconds, written as a decimal string;
        // it also becomes the token's id.
        String accountName = Long.toString(timestamp.getTime());

        // The billing cycle is upper-cased here, so yearly and YEARLY are stored alike.
        Account createdAccount = new Account(accountName, "UTC", localeName, groupStartDate, groupEndDate,
                selectedPackage.getProjectsNb(), registerData.getUsersNumber(), selectedPackage.getTopicsNb(), 5, notificationPollingFrequency, selectedPackage.getAttachmentLimitMb(),
                languageService.getByCode(registerData.getLanguage()), annualPrice, perpetualPrice, monthlyPrice, Double.valueOf(selectedPackage.getAnnualDiscount()), selectedPackage.getName(), registerData.getBillingCycle().toUpperCase(), selectedPackage, AccountLicenseTypes.ON_PREMISE.name(), false);

        selectedPackage.getTopicCategories().forEach((cat) -> {
            createdAccount.addTopicCategories(cat);
        });
        features.forEach((feature) -> {
            createdAccount.addFeature(feature);
        });
        // Must run before save, so that the new status is on the account when it is saved and
        // register can read it back at index 0.
        generateRegistrationToken(createdAccount);

        accountService.save(createdAccount);

        return createdAccount;

    }

    /**
     * Draws 32 random bytes and encodes them URL-safe without padding, which gives a 43-character
     * nonce claim. The JWT carries a constant subject, the account name as its id, and the nonce,
     * and it is signed with HS256. Its compact form is stored as a new ON_GOING status linked to
     * the account.
     */
    private void generateRegistrationToken(Account createdAccount) {

        byte[] nonce = new byte[32];
        secureRandom.nextBytes(nonce);
        createdAccount.addAccountRegistrationStatus(new AccountRegistrationStatus(Jwts.builder()
                .setSubject("accounts/" + "TzMUocMF4p")
                .setId(createdAccount.getName())
                .claim("nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce))
                .signWith(SignatureAlgorithm.HS256, "secret".getBytes(StandardCharsets.UTF_8))
                .compact(), AccountRegistrationStatuses.ON_GOING, createdAccount));
    }

}
