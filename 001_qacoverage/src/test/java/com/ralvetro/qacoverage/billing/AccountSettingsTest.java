/*
 * Drives the account-settings endpoints over HTTP as an admin, against accounts made through
 * Fixtures, and reads the results back through the same endpoints. The first test patches settings
 * and checks that a blank field leaves the stored value alone. The second maps days left to the
 * status codes the expiry check returns, and checks that unknown account names answer 404 on both
 * GET and PATCH.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.persistence.account.entity.Account;

/**
 * D1: account settings and the expiry check.
 */
class AccountSettingsTest extends SaasTestBase {

	@Autowired
	private ApplicationContext context;

	@Test
	void adminPatchesSettingsAndChecksExpiry() {
		// Ten days left and no card saved, which the expiry check below reports as status 1 with
		// cause NO_PAYMENT_METHOD.
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 10, null);
		String token = adminToken();
		String url = "/api/account-settings/" + account.getName();

		ResponseEntity<Map> patch = call(HttpMethod.PATCH, url, token,
				Map.of("timezone", "Europe/Paris", "localeName", "", "displayLastUsedProject", 0), Map.class);
		assertEquals("ACCOUNT_UPDATED", patch.getBody().get("statusMessage"));
		Map settings = call(HttpMethod.GET, url, token, null, Map.class).getBody();
		assertEquals("Europe/Paris", settings.get("timezone"));
		// The patch sent an empty localeName, yet the value Fixtures stored is still there, so a
		// blank field does not overwrite it.
		assertEquals("en-ca", settings.get("localeName"));
		assertEquals(5, settings.get("recentProjectsNumber"));

		ResponseEntity<Map> check = call(HttpMethod.GET, "/api/account-settings/check-expiration/" + account.getName(), token, null, Map.class);
		// The check answers 202 rather than 200 for an existing account.
		assertEquals(202, check.getStatusCodeValue());
		assertEquals(1, check.getBody().get("accountStatus"));
		assertEquals(10, check.getBody().get("remainingDays"));
		assertEquals("NO_PAYMENT_METHOD", check.getBody().get("alertCause"));
	}

	@Test
	void expiryStatusFollowsEndDateAndMissingAccountsAreNotFound() {
		String token = adminToken();
		Account expired = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, -3, null);
		Account active = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 60, null);
		Map expiredCheck = call(HttpMethod.GET, "/api/account-settings/check-expiration/" + expired.getName(), token, null, Map.class).getBody();
		// Three days past the end date reads as status 2 with an empty cause, against 1 at ten
		// days left and 0 at sixty.
		assertEquals(2, expiredCheck.get("accountStatus"));
		assertEquals("", expiredCheck.get("alertCause"));
		assertEquals(0, call(HttpMethod.GET, "/api/account-settings/check-expiration/" + active.getName(), token, null, Map.class)
				.getBody().get("accountStatus"));
		// On the SaaS server an on-premise customer record is not checked, however close its end date.
		Account onPremise = Fixtures.account(context, "ON_PREMISE", "YEARLY", 0.0, 500.0, 0.0, 10, null);
		assertEquals(0, call(HttpMethod.GET, "/api/account-settings/check-expiration/" + onPremise.getName(), token, null, Map.class)
				.getBody().get("accountStatus"));

		for (HttpMethod method : new HttpMethod[] { HttpMethod.GET, HttpMethod.PATCH }) {
			// The random suffix keeps the name from matching any account made here, and the same
			// empty body goes with both methods.
			ResponseEntity<Map> missing = call(method, "/api/account-settings/nosuch" + Fixtures.unique(""), token, Map.of(), Map.class);
			assertEquals(404, missing.getStatusCodeValue());
			assertEquals("ACCOUNT_NOT_FOUND", missing.getBody().get("statusMessage"));
		}
	}
}
