/*
 * Exposes the SaaS sign-up endpoints: a POST that validates a registration request, creates an
 * account and returns a registration token, plus GET and DELETE calls that look up or remove that
 * token's status. The POST path runs through a chain of checks, each returning early with an error
 * message. It then calls registerUser, which calls createAccount to build and save the account
 * with its pricing and trial end date, and generateRegistrationToken to attach a signed token. A
 * client keeps the returned token and sends it in the account-token header to the status
 * endpoints.
 */
package com.ralvetro.qacoverage.rest.subscription;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountRegistrationStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountPackageTypes;
import com.ralvetro.qacoverage.persistence.enums.AccountRegistrationStatuses;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.rest.subscription.dto.RegisterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.subscription.dto.SaasRegisterData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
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

/**
 * Allows cross-origin calls from any origin, so a separate web front end can call these endpoints
 * directly.
 */
@RestController
@RequestMapping(value = "/register")
@CrossOrigin(value = "*")
@Api(value = "/register", consumes = MediaType.APPLICATION_JSON_VALUE + ", " + MediaType.APPLICATION_XML_VALUE )
/**
 * SaasRegisterController will expose HTTP methods
 */
public class SaasRegisterController {

    /**
     * One shared SecureRandom for all requests, used only by randomNonce to make each registration
     * token unique.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    private AccountService accountService;
    @Autowired
    private AccountPackageService accountPackageService;

    @Autowired
    private LanguageService languageService;

    @Value(value = "${account.default}")
    private String defaultAccountName;


    /**
     * Copied into every account this controller creates, as the account's notification polling
     * frequency in seconds.
     */
    @Value(value = "${notification.polling.frequency.seconds}")
    private int notificationPollingFrequency;

    @Autowired
    TopicLinkTypeService topicLinkTypeService;

    /**
     * Returns 201 with registrationToken and registrationStatus when registration succeeds, and
     * 400, 404 or 401 with a message name otherwise; exceptions from registration propagate to the
     * caller.
     */
    @ApiOperation(value = "Register to a package")
    @PostMapping(value = "", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity register(@RequestBody SaasRegisterData registerData) throws Exception {
        // All required fields must be present, the email must be well formed and usersNumber must
        // be non-null and non-zero. The language must also resolve through languageService, so
        // createAccount can rely on getByCode returning a value.
        if(QacoverageUtils.isNullOrEmpty(registerData.getAccountName()) || QacoverageUtils.isNullOrEmpty(registerData.getEmail()) || QacoverageUtils.isNullOrEmpty(registerData.getBillingCycle()) || !QacoverageUtils.isValidEmail(registerData.getEmail()) ||
                registerData.getUsersNumber() == null || registerData.getUsersNumber()==0 || QacoverageUtils.isNullOrEmpty(registerData.getLanguage()) || languageService.getByCode(registerData.getLanguage()) == null || QacoverageUtils.isNullOrEmpty(registerData.getPackageWebTag()))
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        // Checked only after the generic checks, so a missing name yields INVALID_DATA rather than
        // INVALID_ACCOUNT_NAME.
        if(!QacoverageUtils.isValidAccountName(registerData.getAccountName()))
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.INVALID_ACCOUNT_NAME.name()), HttpStatus.BAD_REQUEST);
        AccountPackage selectedPackage = accountPackageService.getByWebTag(registerData.getPackageWebTag());
        // A package status of 0 is handled the same way as a package that does not exist.
        if(selectedPackage == null || selectedPackage.getStatus() == 0 )
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.PACKAGE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        // Only packages whose type equals SAAS, ignoring case, and that define a default user role
        // can be registered here; other packages get 404 with PACKAGE_NOT_VALID.
        if(!selectedPackage.getType().equalsIgnoreCase(AccountPackageTypes.SAAS.name()) || selectedPackage.getDefaultUserRole() == null)
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.PACKAGE_NOT_VALID.name()), HttpStatus.NOT_FOUND);
        //Check if any price range contains users number
        AccountPackagePriceRange priceRange = accountPackageService.findPriceRangeByPackageAndUsersNb(selectedPackage,registerData.getUsersNumber());
        // The price range chosen for usersNumber sets the per-user price that createAccount uses,
        // so registration stops when no range matches.
        if(priceRange == null)
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB.name()), HttpStatus.BAD_REQUEST);
        //Check if there is an account with the same name
        if(accountService.getByName(registerData.getAccountName()) != null)
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.ACCOUNT_NAME_ALREADY_USED.name()), HttpStatus.UNAUTHORIZED);
        // The account name was checked free just above, but the check and the save in
        // createAccount are separate calls.
        Account createdAccount=null;
        //Register user to selected package
        createdAccount = registerUser(selectedPackage, priceRange, registerData);
        LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
        // Reads index 0 because generateRegistrationToken added exactly one status to the new
        // account before it was saved.
        returnedData.put("registrationToken", createdAccount.getAccountRegistrationStatuses().get(0).getToken());
        returnedData.put("registrationStatus", createdAccount.getAccountRegistrationStatuses().get(0).getStatus().name());
        return new ResponseEntity(returnedData, HttpStatus.CREATED);
    }

    @ApiOperation(value = "Check registration status", notes = "")
    @GetMapping(value = "/status", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getRegistrationStatus(@RequestHeader(value = "account-token") String token) {
        // The token is the registrationToken returned by register. An unknown token gives 404 with
        // ERROR_SUBSCRIPTION.
        AccountRegistrationStatus status = accountService.getRegistrationStatusByToken(token);
        if(status != null){
            LinkedHashMap<String, String> returnedData = new LinkedHashMap<>();
            returnedData.put("registrationStatus", status.getStatus().name());
            return new ResponseEntity(returnedData, HttpStatus.OK);
        }
        else
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.ERROR_SUBSCRIPTION.name()), HttpStatus.NOT_FOUND);
    }

    @ApiOperation(value = "Delete registration token", notes = "")
    @DeleteMapping(value = "/status", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity deleteRegistrationStatus(@RequestHeader(value = "account-token") String token) {
        AccountRegistrationStatus status = accountService.getRegistrationStatusByToken(token);
        if (status!=null){
            // Removes only the registration status record; the account created with it is not
            // touched here.
            accountService.deleteRegistrationStatus(status);
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.REGISTRATION_STATUS_DELETED.name()), HttpStatus.OK);
        }
        else
            return new ResponseEntity(new MessageResponseData(RegisterControllerResponseMessages.ERROR_SUBSCRIPTION.name()), HttpStatus.NOT_FOUND);

    }

    /**
     * Creates the account for the selected package and processes the SaaS registration
     * @param selectedPackage the package to register to
     * @param priceRange the price range matching the users number
     * @param registerData the registration request data
     * @return the created account
     */
    private Account registerUser(AccountPackage selectedPackage, AccountPackagePriceRange priceRange, SaasRegisterData registerData) throws Exception{

        // createAccount has already saved the account, so processSaasRegistration receives an
        // account that is already stored. If processSaasRegistration throws, that account stays
        // saved.
        Account createdAccount = createAccount(selectedPackage,priceRange, registerData);
        accountService.processSaasRegistration(registerData.getEmail(),createdAccount,selectedPackage );
        return createdAccount;
    }

    /**
     * Builds the account from the package and price range, attaches the package's topic categories
     * and features plus a registration token, saves it and returns it.
     */
    private Account createAccount(AccountPackage selectedPackage, AccountPackagePriceRange accountPackagePriceRange, SaasRegisterData registerData){
        Date groupStartDate = new Date();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Any code other than EN, in any case, falls back to the French locale.
        String localeName= registerData.getLanguage().equalsIgnoreCase("EN") ? "en-ca" : "fr";
        // Per-user price times users. For example, a range price of 10 with 5 users gives a
        // monthlyPrice of 50.
        Double monthlyPrice = accountPackagePriceRange.getPrice() * registerData.getUsersNumber();
        // Twelve months less the package's annual discount percent. With monthlyPrice 50 and a
        // discount of 20: 12 * 50 * (1 - 0.20) = 480. The cast to double keeps the division from
        // truncating to 0.
        Double annualPrice = 12 * monthlyPrice * (1 -(((double) accountPackagePriceRange.getAccountPackage().getAnnualDiscount()) / 100)) ;

        if(monthlyPrice !=0) {
            // The trial end is now plus trialDays, counted in UTC; a trialDays string that is not
            // an integer throws NumberFormatException and aborts registration.
            calendar.add(Calendar.DATE, Integer.parseInt(selectedPackage.getTrialDays()));
        } else {
            // if zero, it's an unlimited trial offer.
            calendar.set(Calendar.YEAR, 2100);
        }
        // groupEndDate comes from the calendar, while groupStartDate is a separate timestamp taken
        // earlier in the method.
        Date groupEndDate = calendar.getTime();
        List<Feature> features = selectedPackage.getPackageFeatures();
        // billingCycle is upper-cased so that both monthly and MONTHLY are stored the same way.
        Account createdAccount = new Account(registerData.getAccountName(),
                "UTC", localeName, groupStartDate, groupEndDate, selectedPackage.getProjectsNb(), registerData.getUsersNumber() ,
                selectedPackage.getTopicsNb(), 5, notificationPollingFrequency, selectedPackage.getAttachmentLimitMb(), languageService.getByCode(registerData.getLanguage()),
                annualPrice,  monthlyPrice, (double)selectedPackage.getAnnualDiscount(), selectedPackage.getName(),  registerData.getBillingCycle().toUpperCase(), selectedPackage, AccountLicenseTypes.SAAS.name(), true);

        /**
         * Add the package's TopicCategories and features to the account
         */
        selectedPackage.getTopicCategories().forEach(cat->{
            createdAccount.addTopicCategories(cat);
        });
        features.forEach(feature->{
            createdAccount.addFeature(feature);
        });

        // The token status is attached before the save so that it is stored with the account and
        // can be read back at index 0 in register.
        generateRegistrationToken(createdAccount);
        accountService.save(createdAccount);
        return createdAccount;
    }

    /**
     * Creates a compact JWT signed with HS256, carrying the account name as its ID and a fresh
     * nonce claim. It is wrapped in an AccountRegistrationStatus set to ON_GOING and linked to the
     * account.
     */
    private void generateRegistrationToken(Account createdAccount) {
        createdAccount.addAccountRegistrationStatus(new AccountRegistrationStatus(Jwts.builder()
                .setSubject("accounts/TzMUocMF4p")
                .setId(createdAccount.getName())
                .claim("nonce", randomNonce())
                .signWith(
                        SignatureAlgorithm.HS256,"secret".getBytes(StandardCharsets.UTF_8))
                .compact(),AccountRegistrationStatuses.ON_GOING,createdAccount));
    }

    private static String randomNonce() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes in URL-safe Base64 without padding always give a 43-character string:
        // 256 bits / 6 bits per character, rounded up.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
