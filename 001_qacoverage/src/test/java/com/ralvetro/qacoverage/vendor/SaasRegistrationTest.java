/*
 * Runs SaaS self-registration end to end against the shared server. VendorTestBase builds the
 * package and follows one registration through mail and password creation. The tests then check
 * the account the vendor sees, and each rule that rejects a request. Registration continues after
 * the request returns, so its status is polled with the registration token passed in the
 * account-token header.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.TestServers;

/**
 * C1: SaaS self-registration.
 */
class SaasRegistrationTest extends VendorTestBase {

	@Test
	void customerRegistersSetsPasswordFromTheMailAndLogsIn() throws Exception {
		String admin = adminToken();
		// owner holds the account name, then the owner's email.
		String[] owner = registerSaas(saasPackage(admin).get("webTag"));
		assertNotNull(login(owner[0], owner[1], PASSWORD));
		Map<String, Object> account = find("/api/account", "accounts", admin, owner[0]);
		// Five seats were bought, but only the owner exists so far, so one user is active.
		assertEquals(1, account.get("activeUsersNumber"));
		assertTrue(Files.isDirectory(TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + account.get("id") + "/user")));
	}

	/**
	 * Each call uses a new random address, so the rejected cases differ only in account name, seat
	 * count and package. The body is returned whatever the status.
	 */
	private Map<String, Object> register(Object webTag, String accountName, int users) {
		return rest.postForEntity("/api/register", map("accountName", accountName, "email", unique("u") + "@c1.test",
				"billingCycle", "MONTHLY", "usersNumber", users, "language", "EN", "packageWebTag", webTag), Map.class).getBody();
	}

	@Test
	void registrationRulesAndErrors() throws Exception {
		String admin = adminToken();
		Map<String, Object> saas = saasPackage(admin);
		Object webTag = saas.get("webTag");
		// A webTag that matches no package.
		assertEquals("PACKAGE_NOT_FOUND", register("0", unique("acc"), 5).get("statusMessage"));
		assertEquals("PACKAGE_NOT_VALID", register(onPremisePackage(admin).get("webTag"), unique("acc"), 5).get("statusMessage"));
		// 51 is one above the package's 1-50 range, so no range prices it.
		assertEquals("ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB", register(webTag, unique("acc"), 51).get("statusMessage"));
		// qacoverage is the default account's name, the account that saasPackage gives its roles
		// to.
		assertEquals("ACCOUNT_NAME_ALREADY_USED", register(webTag, "qacoverage", 5).get("statusMessage"));
		assertEquals("INVALID_ACCOUNT_NAME", register(webTag, "auth", 5).get("statusMessage"));

		// The status can be read, then deleted, with the registration token.
		HttpHeaders headers = new HttpHeaders();
		headers.set("account-token", (String) register(webTag, unique("acc"), 5).get("registrationToken"));
		awaitRegistration("/api/register/status", headers.getFirst("account-token"));
		// DELETE drops the status record. A later GET with the same token then reports
		// ERROR_SUBSCRIPTION.
		assertEquals(200, rest.exchange("/api/register/status", HttpMethod.DELETE, new HttpEntity<>(headers), Map.class).getStatusCodeValue());
		assertEquals("ERROR_SUBSCRIPTION", rest.exchange("/api/register/status", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody().get("statusMessage"));

		// A free price range makes an unlimited trial; an inactive package takes no registration.
		String rangeId = (String) ((List<Map>) saas.get("priceRanges")).get(0).get("id");
		// Keeps the same 1-50 bounds and sets the monthly price to 0.
		body(200, call(HttpMethod.PATCH, "/api/package/price-range/" + rangeId, admin, map("monthlyPrice", "0", "minUsersNumber", 1, "maxUsersNumber", 50), Map.class));
		String[] free = registerSaas(webTag);
		// For a free range the end date is checked against a fixed year, instead of start plus
		// trial days.
		assertTrue(((String) find("/api/account", "accounts", admin, free[0]).get("endDate")).startsWith("2100-"));
		body(200, call(HttpMethod.PATCH, "/api/package", admin, Map.of("id", saas.get("id"), "status", false), Map.class));
		// A deactivated package is reported as not found, rather than as not valid.
		assertEquals("PACKAGE_NOT_FOUND", register(webTag, unique("acc"), 5).get("statusMessage"));
	}
}
