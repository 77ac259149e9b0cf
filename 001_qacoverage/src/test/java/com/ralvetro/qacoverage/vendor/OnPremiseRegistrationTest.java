/*
 * Drives on-premise sign-up over HTTP. A customer registers on a package built by VendorTestBase.
 * The activation link is read from the test mail server, then the token is checked and used, and
 * the customer logs in. The helpers return raw response bodies without checking the status, so the
 * error cases assert on statusMessage. Each test uses a fresh address, because mails are counted
 * per address and mail n must be the n-th mail sent to it.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.AccountActivationToken;
import com.ralvetro.qacoverage.persistence.account.repository.AccountActivationTokenRepository;

/**
 * C2: on-premise customer registration; C3: on-premise account activation.
 */
class OnPremiseRegistrationTest extends VendorTestBase {

	/**
	 * Read and written directly, so a test can age a stored token without waiting for it to
	 * expire.
	 */
	@Autowired
	private AccountActivationTokenRepository activationTokens;

	/**
	 * Always asks for 3 users in English. The body is returned whatever the status, so a rejected
	 * request yields its statusMessage.
	 */
	private Map<String, Object> register(Object webTag, String email, String password, String billingCycle) {
		return rest.postForEntity("/api/on-premise/register", map("email", email, "password", password, "billingCycle", billingCycle,
				"usersNumber", 3, "language", "EN", "packageWebTag", webTag), Map.class).getBody();
	}

	/**
	 * For GET the token travels in the query string. For PATCH the server reads it from the
	 * request body.
	 */
	private Map<String, Object> activation(HttpMethod method, String token) {
		return rest.exchange("/api/on-premise/account/activation" + (method == HttpMethod.GET ? "?token=" + token : ""), method,
				new HttpEntity<>(token), Map.class).getBody();
	}

	/**
	 * Works only for customers registered with PASSWORD. Returns null if the response has no
	 * accessToken.
	 */
	private String onPremiseLogin(String email) {
		return (String) rest.postForEntity("/api/user/on-premise/login", Map.of("username", email, "password", PASSWORD), Map.class)
				.getBody().get("accessToken");
	}

	/**
	 * Registers a customer and returns the activation token mailed to it.
	 */
	private String registerAndReadActivationMail(Object webTag, String email) throws Exception {
		// Billing is yearly because on-premise registration rejects MONTHLY, as the second test
		// shows.
		Map<String, Object> created = register(webTag, email, PASSWORD, "YEARLY");
		assertEquals("READY", awaitRegistration("/api/on-premise/register/status", (String) created.get("registrationToken")));
		// Reading mail 1 assumes no earlier mail went to this address, so the address must be new.
		return tokenAfter(mail(email, 1), "/auth/activate-account/");
	}

	@Test
	void customerRegistersActivatesFromTheMailAndLogsIn() throws Exception {
		String email = unique("cust") + "@c2.test";
		String token = registerAndReadActivationMail(onPremisePackage(adminToken()).get("webTag"), email);
		assertEquals("ACTIVATION_TOKEN_VALID", activation(HttpMethod.GET, token).get("statusMessage"));
		String accountName = (String) activation(HttpMethod.PATCH, token).get("accountName");
		assertNotNull(onPremiseLogin(email));
		// The vendor keeps the customer's record: 3 users at 100 a year, and an FTP folder.
		Map<String, Object> record = find("/api/on-premise/account", "accounts", adminToken(), accountName);
		// The package's single 1-50 range costs 100 per user a year, so 3 users × 100 gives
		// 300.00.
		assertEquals("300.00", record.get("annualPrice"));
		assertTrue(Files.isDirectory(TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + record.get("id") + "/user")));
	}

	@Test
	void registrationAndActivationRulesAndErrors() throws Exception {
		String admin = adminToken();
		Object webTag = onPremisePackage(admin).get("webTag");
		String email = unique("cust") + "@c3.test";
		// These three rejections come before the successful registration and send no mail;
		// otherwise the activation link would not be mail 1.
		assertEquals("WRONG_BILLING_PERIODICITY", register(webTag, email, PASSWORD, "MONTHLY").get("statusMessage"));
		assertEquals("INVALID_PASSWORD", register(webTag, email, "password", "YEARLY").get("statusMessage"));
		assertEquals("PACKAGE_NOT_VALID", register(saasPackage(admin).get("webTag"), email, PASSWORD, "YEARLY").get("statusMessage"));
		String first = registerAndReadActivationMail(webTag, email);
		assertEquals("EMAIL_ALREADY_USED", register(webTag, email, PASSWORD, "PERPETUAL").get("statusMessage"));

		// Resending replaces the token; an expired token activates nothing.
		String customer = onPremiseLogin(email);
		// The super admin's token belongs to no on-premise account, so resend is refused for it.
		// The customer could already log in before activation.
		assertEquals("NOT_ON_PREMISE_ACCOUNT", call(HttpMethod.POST, "/api/on-premise/account/activation/resend", admin, null).get("statusMessage"));
		assertEquals("ACTIVATION_MAIL_SENT", call(HttpMethod.POST, "/api/on-premise/account/activation/resend", customer, null).get("statusMessage"));
		// Resending invalidated the first token, so it is reported as not found rather than as
		// expired.
		assertEquals("ACTIVATION_TOKEN_NOT_FOUND", activation(HttpMethod.GET, first).get("statusMessage"));
		String second = tokenAfter(mail(email, 2), "/auth/activate-account/");
		AccountActivationToken stored = activationTokens.findByToken(second);
		// A negative lifetime makes the token expired at once. Saving it writes the change
		// straight to the database.
		stored.setExpiresInMinutes(-1);
		activationTokens.save(stored);
		assertEquals("ACTIVATION_TOKEN_EXPIRED", activation(HttpMethod.GET, second).get("statusMessage"));
		assertEquals("ACTIVATION_TOKEN_EXPIRED", activation(HttpMethod.PATCH, second).get("statusMessage"));

		// A token activates once; an active account gets no new mail.
		call(HttpMethod.POST, "/api/on-premise/account/activation/resend", customer, null);
		String third = tokenAfter(mail(email, 3), "/auth/activate-account/");
		assertTrue(activation(HttpMethod.PATCH, third).containsKey("accountName"));
		// The successful PATCH consumed the token, so a second use finds nothing.
		assertEquals("ACTIVATION_TOKEN_NOT_FOUND", activation(HttpMethod.PATCH, third).get("statusMessage"));
		assertEquals("ACCOUNT_ALREADY_ACTIVATED", call(HttpMethod.POST, "/api/on-premise/account/activation/resend", customer, null).get("statusMessage"));
	}
}
