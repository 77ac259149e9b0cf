/*
 * Exposes the /billing REST endpoints that register and remove an account's card through Stripe,
 * report prices and due dates, change billing periodicity, charge immediately, receive Stripe
 * webhooks, page through payment history and store the billing address. Each user-facing endpoint
 * first resolves the connected user from the security context and the target account from the path
 * name. It then rejects a missing account, or an account other than the user's own unless the user
 * is a super administrator, either inline or through QacoverageUtils.checkUserAccountValidity.
 * Stripe failures become 400 replies: a map with errorCode and supportTeamContact when Stripe
 * supplies an error code, otherwise a generic INVALID_DATA message. Card display data for several
 * endpoints comes from the shared buildPaymentMethodData helper, which reads the stored Stripe
 * payment method id and queries Stripe for the last four digits and brand.
 */
package com.ralvetro.qacoverage.rest.billing;

import com.stripe.exception.StripeException;
import com.stripe.model.Event;
import com.stripe.model.PaymentMethod;
import com.stripe.net.Webhook;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.BackOfficeNotificationMailCategories;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.billing.dto.BillingControllerResponseMessages;
import com.ralvetro.qacoverage.rest.billing.dto.BillingData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingDetailsData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingHistoryData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingHistoryDataList;
import com.ralvetro.qacoverage.rest.billing.dto.BillingPaymentMethodData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingPaymentMethodPostData;
import com.ralvetro.qacoverage.rest.billing.dto.BillingPeriodicityData;
import com.ralvetro.qacoverage.rest.billing.dto.PaymentRequestData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethods;
import com.ralvetro.qacoverage.service.billing.BillingPeriodicity;
import com.ralvetro.qacoverage.service.billing.BillingStripeApiService;
import com.ralvetro.qacoverage.service.billing.PaymentService;
import com.ralvetro.qacoverage.service.billing.StripePaymentService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.MailingService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route sits under /billing, and CrossOrigin with "*" lets browser clients from any origin
 * call these endpoints.
 */
@RestController
@RequestMapping(value = "/billing")
@CrossOrigin(value = "*")
@Api(value = "/billing")
public class BillingController{

	@Autowired
	private AccountService accountService;
	@Autowired
	private UserService userService;	
	@Autowired
	private BillingPaymentMethodService billingPaymentMethodService;
	@Autowired
	private StripePaymentService stripePaymentService;
	@Autowired
	private PaymentService paymentService;
	/**
	 * Not used as is: processPostPaymentData passes it through systemPasswordService.decrypt with
	 * key index 1 before handing it to Stripe's signature check, so the property must hold the
	 * form that decrypt expects.
	 */
	@Value("${stripe.webhook.secret.key}")
	private String stripeWebhookSecret;
	@Autowired
	private BillingStripeApiService billingStripeApiService;
	@Autowired
	private SystemPasswordService systemPasswordService;
	@Autowired
	private SystemParameterService systemParameterService;

	private static final Logger LOGGER = LogManager.getLogger(BillingController.class);
	
	@Autowired
	MailingService mailingService;

	/**
	 * Registers or replaces the account's card, then answers with the stored card's Stripe-side
	 * display data. A Stripe failure that carries an error code also sends a back-office
	 * notification mail.
	 */
	@ApiOperation(value = "Add/Edit Payment method")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@PutMapping(value = "/payment-method/account/{accountName}", produces = "application/json")
	public ResponseEntity savePaymentMethod(@PathVariable String accountName, @RequestBody BillingPaymentMethodPostData billingPaymentMethodPostData) {
		// Both lookups happen before any check; the account may be null, which the next test
		// handles before anything dereferences it.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);
		
		// Must precede the ownership test below, which calls account.getName().
		if(account == null) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
		}
		
		// checking if user account is the same as connected user unless it's a super administrator
		if(!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
			return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
		}
		
		// The expiry must be MM/20YY with month 01 to 12: "07/2027" passes, while "7/2027",
		// "13/2027" and "07/27" fail. A null isRecurrent is rejected here because it is unboxed in
		// the periodicity test and the mail call below.
		if(QacoverageUtils.isNullOrEmpty(accountName) || QacoverageUtils.isNullOrEmpty(billingPaymentMethodPostData.getCcNumber()) || QacoverageUtils.isNullOrEmpty(billingPaymentMethodPostData.getCcCvc()) || QacoverageUtils.isNullOrEmpty(billingPaymentMethodPostData.getCcExpiryDate()) || QacoverageUtils.isNullOrEmpty(billingPaymentMethodPostData.getCcHolderName()) || 
		   !Pattern.matches("^(0[1-9]|10|11|12)/20[0-9]{2}$", billingPaymentMethodPostData.getCcExpiryDate()) || billingPaymentMethodPostData.getIsRecurrent() == null) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
		
		// A PERPETUAL account may store a card only as non-recurrent; the comparison ignores case.
		if(account.getBillingPeriodicity().equalsIgnoreCase(BillingPeriodicity.PERPETUAL.name()) && billingPaymentMethodPostData.getIsRecurrent()) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.RECURRENT_NOT_ACCEPTED_FOR_PERPETUAL.name()), HttpStatus.BAD_REQUEST);
		}
		// The service call and the re-read below both talk to Stripe, so either can throw into the
		// catch.
		try {
			// saving payment method
			billingPaymentMethodService.savePaymentMethod(billingPaymentMethodPostData.getCcHolderName(), billingPaymentMethodPostData.getCcExpiryDate(), 
														  billingPaymentMethodPostData.getCcNumber(), billingPaymentMethodPostData.getCcCvc(), billingPaymentMethodPostData.getIsRecurrent(), account, connectedUser);
			
			// The reply is rebuilt from the persisted method rather than echoed from the request,
			// so the client sees the last4 and brand that Stripe reports for the saved card.
			return new ResponseEntity(buildPaymentMethodData(billingPaymentMethodService.getPaymentMethodByAccountId(account)), HttpStatus.OK);
		}catch(StripeException e) {
			e.printStackTrace();
			System.out.println("STRIPE ERROR "+(e.getStripeError() != null ? e.getStripeError().getCode() : null) );
			// sending mail to qacoverage team if error code is not empty
			if(e.getStripeError() != null && e.getStripeError().getCode() != null) {
				// The notification mail is best effort: template, IO or URI failures are only
				// printed, so the client still gets the error map below.
				try {
					// The recurrent flag is sent as "Yes" or "No", and the mail category is
					// NEW_PURCHASE even when an existing card is being replaced.
					mailingService.sendBackOfficeNotificationMailForStripeError(BackOfficeNotificationMailCategories.NEW_PURCHASE, accountName, account.getPackageName(), connectedUser.getFullName(), connectedUser.getEmail(), e.getStripeError().getType(), e.getStripeError().getCode(), billingPaymentMethodPostData.getIsRecurrent()?"Yes":"No", account.getBillingPeriodicity());
				}catch(IOException | TemplateException | URISyntaxException e1) {
					e1.printStackTrace();
				}
				// preparing error message for client
				Map<String, Object> returnedData = new HashMap<>();
				// Stripe codes are upper-cased for the client, so "card_declined" is returned as
				// "CARD_DECLINED".
				returnedData.put("errorCode", e.getStripeError().getCode().toUpperCase());
				
				// returning error message
				returnedData.put("supportTeamContact", systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue());
				// The body is a plain two-key map, not a MessageResponseData, so clients must
				// handle both error shapes on this endpoint.
				return new ResponseEntity(returnedData, HttpStatus.BAD_REQUEST);
			}else {
				// returning a generic error message
				return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
			}
		}
	}
	
	/**
	 * Returns the account's card display data; checkUserAccountValidity returns a ready error
	 * reply, or null when the user may see this account.
	 */
	@ApiOperation(value = "Get Payment method")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@GetMapping(value = "/payment-method/account/{accountName}", produces = "application/json")
	public ResponseEntity getPaymentMethod(@PathVariable String accountName) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);

		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		
		if(userAccountValidity != null){
			return userAccountValidity;
		}
		
		try {
			// return the payment method (Card data) for selected account
			BillingPaymentMethodData returnedData = buildPaymentMethodData(billingPaymentMethodService.getPaymentMethodByAccountId(account));
			
			return new ResponseEntity(returnedData , HttpStatus.OK);
		}catch(StripeException e) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Unlike the GET, a missing payment method here is reported as 404 PAYMENT_METHOD_NOT_FOUND.
	 */
	@ApiOperation(value = "Delete Payment method")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@DeleteMapping(value = "/payment-method/account/{accountName}", produces = "application/json")
	public ResponseEntity deletePaymentMethod(@PathVariable String accountName) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);

		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		
		if(userAccountValidity != null){
			return userAccountValidity;
		}
		
		try {
			// looking for payment method to delete
			BillingPaymentMethod paymentMethod = billingPaymentMethodService.getPaymentMethodByAccountId(account);
			if(paymentMethod == null) {
				return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.PAYMENT_METHOD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}
			// deleting payment method
			billingPaymentMethodService.deletePaymentMethod(paymentMethod);
		
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.PAYMENT_METHOD_DELETED.name()), HttpStatus.OK);
		}catch(StripeException e) {
			e.printStackTrace();
			// Only the exception's cause is logged, at debug level; the client receives the
			// generic INVALID_DATA.
			LOGGER.debug(String.valueOf(e.getCause()));
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Builds the billing summary: prices formatted to two decimals, periodicity, card data, annual
	 * discount, and due and next end dates, with fields chosen by license type.
	 */
	@ApiOperation(value = "Get Billing infos")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@GetMapping(value = "/account/{accountName}", produces = "application/json")
	public ResponseEntity getBillingInfos(@PathVariable String accountName) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);
		
		if(account == null) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
		}
		
		if(!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
			return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
		}
		
		try {
			BillingPaymentMethodData billingMethodData = buildPaymentMethodData(billingPaymentMethodService.getPaymentMethodByAccountId(account));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			// Dates use the connected user's own account timezone, not the target account's, so a
			// super administrator viewing another account sees them in their own zone.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
			// Prices are formatted with setScale(2, HALF_UP).toPlainString(), so a price of 12 is
			// returned as "12.00".
			BigDecimal annualPriceBD = new BigDecimal(account.getAnnualPrice());			
			BigDecimal monthlyPriceBD = new BigDecimal(account.getMonthlyPrice());
			
			BillingDetailsData returnedData= new BillingDetailsData();
			// building returned data according to license type
			if(account.getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name())) {
				// account due date is the same as account end date
	    		Date accountEndDate =  account.getEndDate();
	    		// For SAAS the due date is simply the stored end date, with no computation.
	    		Date dueDate = accountEndDate;
				String monthlyPrice = monthlyPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString();
	    		Calendar calendar2 = Calendar.getInstance();
	    		calendar2.setTime(accountEndDate);
	    		
				// getting next account end date
	    		Date newEndDate = getNextEndDate(account);
				
				// For SAAS the perpetual price is sent as the literal "0.0". A zero monthly price
				// gives a due date of "N/A" and sets the final trial flag to true, while the next
				// end date comes from getNextEndDate.
				returnedData = new BillingDetailsData(annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), "0.0", monthlyPrice,
													  account.getBillingPeriodicity(), billingMethodData, account.getPriceAnnualDiscount(), account.getMonthlyPrice() == 0 ? "N/A" : dateFormatter.format(dueDate), dateFormatter.format(newEndDate), account.getMonthlyPrice() == 0);
			}else {
				// Non-SAAS licenses also report the perpetual price and take their end date
				// straight from the account.
				BigDecimal perpetualPriceBD = new BigDecimal(account.getPerpetualPrice());
				// trial when the current periodicity price is 0, the end date is not displayed
				boolean isTrial = false;
				String endDate = dateFormatter.format(account.getEndDate());
				// A trial here means the price of the current periodicity is zero, only for YEARLY
				// or PERPETUAL. For example, YEARLY with an annual price of 0 gives isTrial true
				// and endDate "N/A"; a MONTHLY periodicity is never flagged by this test.
				if((account.getBillingPeriodicity().equals(BillingPeriodicity.YEARLY.name()) && account.getAnnualPrice() == 0) || (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name()) && account.getPerpetualPrice() == 0)) {
					isTrial = true;
					endDate = "N/A";
				}
				// Non-SAAS replies carry an empty string as the next end date.
				returnedData = new BillingDetailsData(annualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), perpetualPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(),
													  monthlyPriceBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), account.getBillingPeriodicity(), billingMethodData, 
													  account.getPriceAnnualDiscount(), endDate, "", isTrial);
			}
			return new ResponseEntity(returnedData, HttpStatus.OK);
		}catch(StripeException e) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Computes the renewal date that follows the account's end date, measured from the current
	 * time for MONTHLY and from the stored end date otherwise.
	 */
	private Date getNextEndDate(Account account) {
	    // calendar starts at the current instant and is the "now" reference in the monthly branch;
	    // calendar2 starts at the end date.
	    Calendar calendar = Calendar.getInstance();
	    Calendar calendar2 = Calendar.getInstance();
	    Date accountEndDate = account.getEndDate();
	    calendar2.setTime(accountEndDate);
	    // case of monthly periodicity
		if(account.getBillingPeriodicity().equals(BillingPeriodicity.MONTHLY.name())) {
			// current time is after account end date
			if(calendar.getTime().after(accountEndDate)) {
	    		// adding 1 month to calendar2 until next date is after
	    		while(calendar.getTime().after(calendar2.getTime())) {
	    			// Steps forward whole months from the end date until the date is no longer
	    			// before now. With an end date of Jan 15 and now Mar 20, the loop goes Feb 15,
	    			// Mar 15, Apr 15 and returns Apr 15. Calendar clamps the day, so Jan 31
	    			// becomes Feb 28 and later steps continue from the 28th.
	    			calendar2.add(Calendar.MONTH, 1);	
	    		}
				accountEndDate = calendar2.getTime();
	    	}else {
	    		// a month is added to account end date
				calendar.setTime(accountEndDate);
				// The end date is still in the future, so the result is exactly one month after
				// it, regardless of today's date.
				calendar.add(Calendar.MONTH, 1);
				accountEndDate = calendar.getTime();
	    	}		
	    }else {
            // one year is added to end date if periodicity is not monthly
			calendar2.add(Calendar.YEAR, 1);
			// YEARLY and PERPETUAL both get end date plus one year, even if that date is already
			// in the past.
			accountEndDate = calendar2.getTime();
	    }
		return accountEndDate;
	}

	/**
	 * Changes the account's periodicity after validating the requested value and refusing free
	 * plans and the PERPETUAL to YEARLY switch.
	 */
	@ApiOperation(value = "Edit Billing periodicity")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@PatchMapping(value = "/periodicity/account/{accountName}", produces = "application/json")
	public ResponseEntity editBillingPeriodicity(@PathVariable String accountName, @RequestBody BillingPeriodicityData billingPeriodicityData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		
		// The value is matched case-insensitively against BillingPeriodicity names, so "monthly"
		// passes. The original casing is still what gets passed to updateBillingPeriodicity below.
		if(QacoverageUtils.isNullOrEmpty(billingPeriodicityData.getPeriodicity()) || !EnumUtils.isValidEnum(BillingPeriodicity.class, billingPeriodicityData.getPeriodicity().toUpperCase())) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
		
		Account account = accountService.getByName(accountName);
		
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		
		if(userAccountValidity != null){
			return userAccountValidity;
		}
		
		// checking if it's allowed to change billing period from perpetual to yearly
		if(account.getBillingPeriodicity().equalsIgnoreCase(BillingPeriodicity.PERPETUAL.name()) && billingPeriodicityData.getPeriodicity().equalsIgnoreCase(BillingPeriodicity.YEARLY.name())) {
			// Only the PERPETUAL to YEARLY move is refused here; other transitions out of
			// PERPETUAL reach the service.
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.SWITCH_PERIODICITY_NOT_ACCEPTED_FOR_PERPETUAL.name()), HttpStatus.BAD_REQUEST);
		}
		
		// A SAAS account counts as free only when both its monthly and annual prices are zero.
		if(account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) { // if current account is saas
			if(account.getMonthlyPrice() == 0 && account.getAnnualPrice() == 0) {
				// trial account
				return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.NO_PAYMENT_FOR_FREE_PLAN.name()), HttpStatus.BAD_REQUEST);
			}
		}else {
			// price of the current periodicity is zero
			if((account.getBillingPeriodicity().equals(BillingPeriodicity.YEARLY.name()) && account.getAnnualPrice() == 0) || (account.getBillingPeriodicity().equals(BillingPeriodicity.PERPETUAL.name()) && account.getPerpetualPrice() == 0)) {
				// For other licenses, free means the price of the current periodicity is zero, the
				// same rule getBillingInfos uses for its trial flag.
				return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.NO_PAYMENT_FOR_FREE_PLAN.name()), HttpStatus.BAD_REQUEST);
			}
		}
		
		try {
			// updating account billing periodicity
			billingPaymentMethodService.updateBillingPeriodicity(billingPeriodicityData.getPeriodicity(), account);
		}catch(StripeException e) {
			// Only a Stripe error with a code produces an error reply; other Stripe exceptions
			// leave the catch and reach the success reply below.
			if(e.getStripeError() != null && e.getStripeError().getCode() != null) {
				// preparing error message for client
				Map<String, Object> returnedData = new HashMap<>();
				returnedData.put("errorCode", e.getStripeError().getCode().toUpperCase());
				
				// returning a specific error code to client
				returnedData.put("supportTeamContact", systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue());
				return new ResponseEntity(returnedData, HttpStatus.BAD_REQUEST);
			}
		}
		
		
		// Reached after a successful update or an uncoded Stripe exception.
		return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.BILLING_PERIOD_UPDATED.name()), HttpStatus.OK);
	}

	/**
	 * Charges the account now through paymentService, unless the plan is free, no payment method
	 * exists, or the stored card is recurrent.
	 */
	@ApiOperation(value = "Pay immediatlty on Stripe")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@PostMapping(value = "/pay/account/{accountName}", produces = "application/json")
	public ResponseEntity payOnStripe(@PathVariable String accountName, @RequestBody PaymentRequestData paymentRequestData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);
		if(account == null) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
		}
		
		if(!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
			return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
		}
		
		// For SAAS only the monthly price is tested, so a SAAS account with a zero monthly price
		// is refused even if its annual price is not zero.
		if(account.getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name()) && account.getMonthlyPrice() == 0) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.NO_PAYMENT_FOR_FREE_PLAN.name()), HttpStatus.BAD_REQUEST);
		}
		
		// The account must hold at least one payment method entity before the service lookup below
		// dereferences the result.
		if(account.getPaymentMethods().isEmpty()) {
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_PAYMENT_METHOD.name()), HttpStatus.BAD_REQUEST);
		}
		
		try {
			// checking if user payment method is recurrent
			if(billingPaymentMethodService.getPaymentMethodByAccountId(account).isRecurrent()) {
				// A recurrent card gets a 200 informational message and payForAccount is never
				// called.
				return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.YOUR_PAYMENT_METHOD_IS_RECURRENT.name()), HttpStatus.OK);
			}
			// making payment on stripe
			paymentService.payForAccount(account);
		}catch(StripeException e) {
			e.printStackTrace();
			// Coded Stripe errors return the error map. Other Stripe exceptions are only printed
			// and flow on to the TRANSACTION_SUCCESS reply.
			if(e.getStripeError() != null && e.getStripeError().getCode() != null) {
				// preparing error message for client
				Map<String, Object> returnedData = new HashMap<>();
				returnedData.put("errorCode", e.getStripeError().getCode().toUpperCase());
				returnedData.put("supportTeamContact", systemParameterService.getByNameAndAccountName("support_team_mail", "qacoverage").getValue());
				return new ResponseEntity(returnedData, HttpStatus.BAD_REQUEST);
			}
		}
		
		// A completed charge is reported as 201 CREATED.
		return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.TRANSACTION_SUCCESS.name()), HttpStatus.CREATED);
	}

	// Stripe webhook callback, checked by its signature instead of user authentication
	@ApiOperation(value = "Process upgrade account once notified by Stripe after payment")
	@PostMapping(value = "/webhook", consumes = {"application/json;charset=UTF-8"})
	public ResponseEntity processPostPaymentData(HttpEntity<String> httpEntity) {
		Event event = null;

		try {
			String payload = httpEntity.getBody();
			// If the header is absent, get returns null and the chained get(0) throws; the broad
			// catch below turns that into BAD_WEBHOOK_SIGNATURE too.
			String sigHeader = httpEntity.getHeaders().get("Stripe-Signature").get(0);
			// The Stripe SDK throws when the signature does not match the payload and secret or
			// its timestamp is outside the allowed tolerance. Decryption failures land in the same
			// catch.
			event = Webhook.constructEvent(payload, sigHeader, systemPasswordService.decrypt(stripeWebhookSecret, 1));
		}catch (Exception e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.BAD_WEBHOOK_SIGNATURE.name()), HttpStatus.BAD_REQUEST);
		}
		
		LOGGER.debug(" >>> >>> WEBHOOK RECEIVED at "+new Date());
		LOGGER.debug(" WEBHOOK EVENT ID "+event.getId());
		LOGGER.debug(" EVENT DATA JSON "+event.getData().toJson());

		// deserialize event data object
        if (!event.getDataObjectDeserializer().getObject().isPresent()) {
			// getObject() is empty when the SDK cannot turn the payload into a typed object, and
			// such events are refused before any processing.
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.BAD_WEBHOOK_OBJECT.name()), HttpStatus.BAD_REQUEST);
        }
		
        // upgrading account features
		try {
			// Any exception from processing becomes a 400, which Stripe records as a failed
			// delivery; the cause is logged at debug level.
			paymentService.processPaymentResponse(event);
		}catch(Exception e) {
			e.printStackTrace();
			LOGGER.debug(String.valueOf(e.getCause()));
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.POST_PAYMENT_PROCESS_FAILED.name()), HttpStatus.BAD_REQUEST);
		}
		// 201 only means the event was accepted and handed to processPaymentResponse without an
		// exception.
		return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.POST_PAYMENT_PROCESS_STARTED.name()), HttpStatus.CREATED);
	}

	/**
	 * Returns one page of the account's payment history together with a total row count.
	 */
	@ApiOperation(value = "Get Payment history")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_ACCOUNT_SETTINGS')")
	@GetMapping(value = "/history/account/{accountName}", produces = "application/json")
	public ResponseEntity getPaymentHistory(@PathVariable String accountName , @RequestParam(required = true) int page, @RequestParam(required = true) int limit) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Account account = accountService.getByName(accountName);

		// The page parameter is 1-based and converted to a 0-based index before both service
		// calls, so page=1 with limit=10 asks for the first ten rows. Neither page nor limit is
		// range-checked here.
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		
		if(userAccountValidity != null){
			return userAccountValidity;
		}
		// initializing needed list
		List<BillingHistoryData> billingHistoryDatas = new ArrayList<>();
		// requested page is 1 indexed, selectedPage is 0 indexed
		int selectedPage = page - 1;
		// counting all billing history rows by account
		int total = paymentService.countAllBillingHistorizationsByAccount(account, selectedPage, limit);
		// getting billing history rows per page
		List<BillingHistorization> billingHistorizations = paymentService.getBillingHistorizationsByAccountPerPage(account, selectedPage, limit);
		// building billing history row object
		for(BillingHistorization billingHistorization : billingHistorizations) {
			// Each row is formatted for the connected user's timezone by
			// buildBillingHistoryDataItem.
			billingHistoryDatas.add(buildBillingHistoryDataItem(billingHistorization, connectedUser));
		}
		
		// total comes from the separate count call, so the client can work out the page count
		// independently of the rows in this page.
		return new ResponseEntity(new BillingHistoryDataList(total, billingHistoryDatas), HttpStatus.OK);
	}


	/**
	 * Creates the account's billing address and VAT detail on first use, or overwrites both fields
	 * on later calls.
	 */
	@ApiOperation(value = "Add/Edit Billing data")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_ACCOUNT_SETTINGS')")
	@PutMapping(value = "/account/{accountName}/billing-data", produces = "application/json")
	public ResponseEntity UpdateBillingAddress(@PathVariable String accountName, @RequestBody BillingData billingData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Account account = accountService.getByName(accountName);

		// The whole body is in a try that catches Exception, so any persistence or mapping failure
		// is returned as INVALID_DATA 400.
		try{
			// checking if account is valid
			if(account == null) {
				return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
			}

			// checking if user account is the same as connected user unless it's a super administrator
			if(!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
			}

			BillingDetail billingDetail = account.getBillingDetail();

			// account billing data does not exist
			if(billingDetail == null){
				// The new detail is linked to the account on both sides: the detail's account is
				// set before the first save, then the account references the saved detail and is
				// saved too.
				billingDetail = new BillingDetail(billingData.getAddress(), billingData.getVat());
				billingDetail.setAccount(account);

				// saving billing data
				billingDetail = billingPaymentMethodService.saveBillingDetails(billingDetail);

				//Setting billing details on the account and saving.
				account.setBillingDetail(billingDetail);
				accountService.save(account);
			}
			else {

				//Updating billing details
				billingDetail.setAddress(billingData.getAddress());
				// Both fields are overwritten even when the request leaves them null.
				billingDetail.setVat(billingData.getVat());

				// updating billing data
				billingDetail = billingPaymentMethodService.saveBillingDetails(billingDetail);
			}

			// building returned data
			billingData = new BillingData(billingDetail);

			// The reply is built from the entity returned by saveBillingDetails, not from the
			// request body.
			return new ResponseEntity(billingData, HttpStatus.OK);

		}catch (Exception e){
			return new ResponseEntity(new MessageResponseData(BillingControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Reads the account's billing address and VAT after the same existence and ownership checks as
	 * the update endpoint.
	 */
	@ApiOperation(value = "Get Billing data")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_ACCOUNT_SETTINGS')")
	@GetMapping(value = "/account/{accountName}/billing-data", produces = "application/json")
	public ResponseEntity GetBillingAddress(@PathVariable String accountName) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		Account account = accountService.getByName(accountName);
		// Starts empty, so an account with no billing detail yet gets 200 with an empty object
		// instead of an error.
		BillingData billingData = new BillingData();

		if(account == null) {
			return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
		}

		// checking if user account is the same as connected user unless it's a super administrator
		if(!connectedUser.isSuperAdministrator() && !account.getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
			return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()), HttpStatus.BAD_REQUEST);
		}

		BillingDetail billingDetails = account.getBillingDetail();

		if(billingDetails != null){
			billingData = new BillingData(billingDetails);

		}

		return new ResponseEntity(billingData, HttpStatus.OK);
	}

	/**
	 * Maps one history row to its DTO, formatting the creation time as yyyy-MM-dd HH:mm:ss in the
	 * connected user's timezone.
	 */
	private BillingHistoryData buildBillingHistoryDataItem(BillingHistorization billingHistorization, User connectedUser) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		// The invoice link is host/folder/attachments/<account id>/billing/<invoice id>.pdf, taken
		// from the ftp_host_url and ftp_folder_path system parameters. For account 7 and invoice
		// 42 it ends in "/attachments/7/billing/42.pdf"; a row with no invoice gets "".
		String invoiceFilePath = billingHistorization.getInvoice() != null ? systemParameterService.getByNameAndAccountName("ftp_host_url", "qacoverage").getValue()
																		   + "/" + systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue()
																		   + "/attachments/"+ billingHistorization.getAccount().getId().toString() +"/billing/" + billingHistorization.getInvoice().getId().toString() + ".pdf" : "";
		// paid amount is stored in cents
		BigDecimal amountBD = new BigDecimal(Double.parseDouble(billingHistorization.getPaidAmount())/100);
		
		// The cents string is parsed as a double and divided by 100, then rounded HALF_UP to two
		// places, so "1999" becomes "19.99". The status is upper-cased, and the file name is the
		// stored name joined directly to the stored extension.
		return new BillingHistoryData(billingHistorization.getInvoiceId(), dateFormatter.format(billingHistorization.getCreatedAt()), billingHistorization.getCcType(), billingHistorization.getCcNumberLast4(), 
									  billingHistorization.getCcExpiry(), amountBD.setScale(2, RoundingMode.HALF_UP).toPlainString(), billingHistorization.getTransactionStatus().toUpperCase(), 
									  billingHistorization.getInvoice() != null ? billingHistorization.getInvoice().getFileName() + billingHistorization.getInvoice().getExtension() : "", 
									  invoiceFilePath);
	}

	/**
	 * Only a non-null CREDIT_CARD method is enriched, by fetching its Stripe payment method to
	 * read last4 and brand. Anything else yields an empty DTO, and StripeException propagates to
	 * the calling endpoint's catch.
	 */
	private BillingPaymentMethodData buildPaymentMethodData(BillingPaymentMethod paymentMethod) throws StripeException {
		if(paymentMethod != null && paymentMethod.getPaymentMethod().equalsIgnoreCase(BillingPaymentMethods.CREDIT_CARD.name())) {
			BillingStripeApiData billingStripeApiData = billingStripeApiService.getByPaymentMethod(paymentMethod);
			// The Stripe id comes from the BillingStripeApiData row tied to this method, so a card
			// needs that row for the lookup to work.
			PaymentMethod paymentMethodStripe = stripePaymentService.retreivePaymentMethod(billingStripeApiData.getStripePaymentMethodId());
			
			return new BillingPaymentMethodData(paymentMethod.getId().toString(), paymentMethod.getPaymentMethod(), paymentMethodStripe.getCard().getLast4(), paymentMethodStripe.getCard().getBrand());
		}
		
		return new BillingPaymentMethodData();
	}
}
