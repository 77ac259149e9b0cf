/*
 * Handles activation of on-premise accounts through a stored token. GET checks a token, PATCH uses
 * it to activate its account, and POST resends the activation mail to the logged-in user. Both GET
 * and PATCH repeat the same lookup and expiry test: a token is usable while createdAt plus
 * expiresInMinutes has not passed. Missing tokens get 404 and expired ones get 401.
 */
package com.ralvetro.qacoverage.rest.account;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountActivationToken;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.user.UserService;

import freemarker.template.TemplateException;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/on-premise/account/activation")
@CrossOrigin(origins = "*")
public class OnPremiseAccountActivationController {

	@Autowired
	private AccountService accountService;

	@Autowired
	private UserService userService;

	@ApiOperation(value = "Check account activation Token")
	@GetMapping(value = "")
	public ResponseEntity checkValidToken(@ApiParam(required = true) @RequestParam String token) {
		// The token comes from the query string. This endpoint only reports validity and changes
		// nothing.
		AccountActivationToken activationToken = accountService.getByToken(token);
		if (activationToken == null) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACTIVATION_TOKEN_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		// Example: created at 10:00 with 30 minutes gives an expiry of 10:30. A request at 10:31
		// is rejected, while one at exactly 10:30 is still accepted because before() is strict.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(activationToken.getCreatedAt());
		calendar.add(Calendar.MINUTE, activationToken.getExpiresInMinutes());

		if (calendar.getTime().before(new Date())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACTIVATION_TOKEN_EXPIRED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		return new ResponseEntity(
				new MessageResponseData(UserControllerResponseMessages.ACTIVATION_TOKEN_VALID.name()), HttpStatus.OK);
	}

	@ApiOperation(value = "Activate account")
	@PatchMapping(value = "")
	public ResponseEntity activateAccountUsingToken(@ApiParam(name = "token") @RequestBody String token) {

		AccountActivationToken activationToken = accountService.getByToken(token);
		if (activationToken == null) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACTIVATION_TOKEN_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(activationToken.getCreatedAt());
		calendar.add(Calendar.MINUTE, activationToken.getExpiresInMinutes());

		if (calendar.getTime().before(new Date())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACTIVATION_TOKEN_EXPIRED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		Account accountToActivate = activationToken.getAccount();
		// Clearing the account's token reference after setting the flag means the same token no
		// longer leads back to this account once it is saved.
		accountToActivate.setActivated(true);
		accountToActivate.setAccountActivationToken(null);
		// The entity returned by save is kept so the name in the response comes from the stored
		// state.
		accountToActivate = accountService.save(accountToActivate);

		Map<String, String> returnedData = new HashMap<>();
		returnedData.put("accountName", accountToActivate.getName());
		return new ResponseEntity(returnedData, HttpStatus.OK);

	}

	@ApiOperation(value = "Resend mail to activate account")
	@PostMapping(value = "/resend")
	public ResponseEntity resendMailToActivateAccount() throws IOException, TemplateException, URISyntaxException {
		
		// The user is resolved from the username of the current security context.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		
		// The comparison ignores case. SaaS accounts are refused with 401 because this flow covers
		// on-premise accounts only.
		if (connectedUser.getAccount().getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name())) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.NOT_ON_PREMISE_ACCOUNT.name()),
					HttpStatus.UNAUTHORIZED);						
		}
		if (connectedUser.getAccount().isActivated()) {
			return new ResponseEntity(
					new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_ALREADY_ACTIVATED.name()),
					HttpStatus.UNAUTHORIZED);	
		}
		
		// Mail building and sending happen in the service; template, I/O and URI errors propagate
		// out of this method. Success is reported as 201.
		accountService.resendOnPremiseAccountActivationMail(connectedUser);
		return new ResponseEntity(
				new MessageResponseData(AccountControllerResponseMessages.ACTIVATION_MAIL_SENT.name()),
				HttpStatus.CREATED);
		
	}
	
}
