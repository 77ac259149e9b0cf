/*
 * Exercises the account-upgrade endpoints: listing packages above the current one, previewing
 * prices, adding seats, upgrading with a saved card, and completing an upgrade from a signed
 * Stripe webhook. Each test builds its own packages with pack and puts an account on the lower one
 * through Fixtures. It then reloads the account through AccountService after each call, because
 * the HTTP calls change the stored record, not the test's copy. Package orders come from the
 * per-instance base in order, and a higher offset ranks a package above a lower one. The Stripe
 * server must run before any test, so it starts in a static BeforeAll.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackagePriceRange;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.enums.AccountUpgradeStatuses;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.account.AccountUpgradeService;
import com.ralvetro.qacoverage.service.accountPackage.AccountPackageService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.billing.BillingStripeApiService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

/**
 * D4: upgrade the package or add seats, paid through Stripe (the stand-in declines; a signed webhook completes).
 */
class AccountUpgradeTest extends SaasTestBase {

	@Autowired
	private ApplicationContext context;

	/**
	 * A random base, stepped by 3, gives each test instance its own run of package orders; the
	 * tests add offsets 0 to 6 to it, and lower offsets are the lower packages.
	 */
	private final int order = 100000 + ThreadLocalRandom.current().nextInt(1000000) * 3;

	@BeforeAll
	static void stripe() throws Exception {
		TestServers.startStub("stripe", 12111);
	}

	/**
	 * A SaaS package for 1 to 10 seats at the given price per seat, with a default user role taken from the account.
	 */
	private AccountPackage pack(int packageOrder, double price, Account roleAccount) {
		AccountPackage pack = new AccountPackage(Fixtures.unique("pkg"), "SAAS", "test", 20, "0", 10, 100, 100, 1,
				Fixtures.unique("tag"), packageOrder);
		// The only price range spans 1 to 10 seats, so a seat count outside it has no price;
		// upgradeRules relies on this with 11 seats.
		pack.addPriceRange(new AccountPackagePriceRange(pack, price, 1, 10));
		if (roleAccount != null) {
			pack.addUserRole(context.getBean(UserRoleService.class).save(new UserRole(Fixtures.unique("role"), roleAccount,
					List.of(context.getBean(UserAccountPrivilegeService.class).getPrivilegeByName("VIEW_USERS")))), true);
		}
		return context.getBean(AccountPackageService.class).save(pack);
	}

	private Account reload(Account account) {
		// Fetches a fresh copy by name, since the Account the test holds is not updated by the
		// HTTP calls.
		return context.getBean(AccountService.class).getByName(account.getName());
	}

	private ResponseEntity<Map> upgrade(String token, Account account, AccountPackage target) {
		return call(HttpMethod.POST, "/api/account-upgrade/" + account.getName() + "/upgrade", token,
				Map.of("packageId", target.getId().toString(), "withEstimatedCharge", true, "withActiveUsersOnly", false), Map.class);
	}

	private ResponseEntity<Map> addUsers(String token, Account account, int number) {
		return call(HttpMethod.POST, "/api/account-upgrade/" + account.getName() + "/add-users", token,
				Map.of("usersNbToAdd", number, "withEstimatedCharge", true), Map.class);
	}

	@Test
	void seatsAreAddedAndPackageUpgradePaymentIsDeclined() {
		AccountPackage starter = pack(order, 10.0, null);
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 50.0, 480.0, 0.0, 20, starter);
		AccountPackage pro = pack(order + 1, 20.0, account);
		String token = adminToken();

		Map packages = call(HttpMethod.GET, "/api/account-upgrade/" + account.getName() + "/packages?withActiveUsersOnly=false", token,
				null, Map.class).getBody();
		// The list holds ids as strings, so the package id is compared in its string form.
		assertTrue(((List<Map>) packages.get("nextPackages")).stream().anyMatch(p -> pro.getId().toString().equals(p.get("id"))));

		Map preview = call(HttpMethod.GET, "/api/account-upgrade/" + account.getName() + "/package/" + pro.getId() + "/data?withActiveUsersOnly=false",
				token, null, Map.class).getBody();
		// Five seats at 20 per seat give 100 a month; twelve months less the 20 % discount
		// Fixtures sets give 100 × 12 × 0.8 = 960.
		assertEquals("100.00", preview.get("newMonthlyPrice"));
		assertEquals("960.00", preview.get("newAnnualPrice"));
		// The same 66.67 reappears as 6667 cents in the payment intent of the webhook test.
		assertEquals("66.67", preview.get("estimatedCharge"));

		ResponseEntity<Map> seats = addUsers(token, account, 2);
		assertEquals(201, seats.getStatusCodeValue());
		assertEquals("UPGRADE_USERS_SUCCESS", seats.getBody().get("upgradeStatus"));
		// Two seats on top of the five Fixtures sets give 7, and 7 × 10 per seat on starter gives
		// a monthly price of 70.
		assertEquals(7, reload(account).getMaxUsersNumber());
		assertEquals(70.0, reload(account).getMonthlyPrice());

		call(HttpMethod.PUT, "/api/billing/payment-method/account/" + account.getName(), token,
				BillingTest.card("4242424242424242", "12/2030", false), Map.class);
		ResponseEntity<Map> upgrade = upgrade(token, account, pro);
		assertEquals(200, upgrade.getStatusCodeValue());
		// With a card saved, the upgrade goes on to the payment, which the Stripe server started
		// here declines; the call still answers 200, the stored status agrees, and the account
		// keeps its starter package.
		assertEquals("PAYMENT_FAILURE", upgrade.getBody().get("upgradeStatus"));
		assertEquals("PAYMENT_FAILURE", call(HttpMethod.GET, "/api/account-upgrade/" + account.getName() + "/status/"
				+ upgrade.getBody().get("upgradeStatusId"), token, null, Map.class).getBody().get("upgradeStatus"));
		assertEquals(starter.getName(), reload(account).getPackageName());
	}

	@Test
	void upgradeRules() {
		AccountPackage lower = pack(order + 2, 5.0, null);
		AccountPackage starter = pack(order + 3, 10.0, null);
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 50.0, 480.0, 0.0, 20, starter);
		AccountPackage pro = pack(order + 4, 20.0, account);
		String token = adminToken();

		// lower has a smaller package order than the account's starter package, so moving to it is
		// refused.
		assertEquals("UPGRADE_NOT_ALLOWED", upgrade(token, account, lower).getBody().get("statusMessage"));
		// No card has been saved on this account, so even a valid higher package is refused on
		// payment.
		assertEquals("INVALID_UPGRADE_PAYMENT", upgrade(token, account, pro).getBody().get("statusMessage"));
		assertEquals("INVALID_DATA", addUsers(token, account, -2).getBody().get("statusMessage"));
		// Six more seats would make 11, outside the 1 to 10 range of starter, so no price applies.
		assertEquals("ANY_PACKAGE_PRICE_RANGE_CONTAINS_USERS_NB", addUsers(token, account, 6).getBody().get("statusMessage"));
		// The GET form of add-users with 11 seats is refused on the package limit instead; none of
		// the refused calls changed the seat count, as the last check shows.
		assertEquals("MAX_USERS_REACHED_FOR_PACKAGE", call(HttpMethod.GET, "/api/account-upgrade/" + account.getName() + "/add-users?number=11",
				token, null, Map.class).getBody().get("statusMessage"));
		assertEquals(5, reload(account).getMaxUsersNumber());
	}

	@Test
	void signedWebhookCompletesAnUpgradeInProgress() throws Exception {
		AccountPackage starter = pack(order + 5, 10.0, null);
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 50.0, 480.0, 0.0, 20, starter);
		AccountPackage pro = pack(order + 6, 20.0, account);
		call(HttpMethod.PUT, "/api/billing/payment-method/account/" + account.getName(), adminToken(),
				BillingTest.card("4242424242424242", "12/2030", false), Map.class);
		// The upgrade status is written straight through the service as IN_PROGRESS, so the
		// webhook finds an upgrade to finish without any payment made through the upgrade
		// endpoint.
		AccountUpgradeStatus status = context.getBean(AccountUpgradeService.class)
				.save(new AccountUpgradeStatus(AccountUpgradeStatuses.IN_PROGRESS, account, starter, pro, true));
		BillingStripeApiData stripe = context.getBean(BillingStripeApiService.class)
				.getByPaymentMethod(context.getBean(BillingPaymentMethodService.class).getPaymentMethodByAccountId(account));

		// The metadata marks the intent as an upgrade with no added seats; the values are strings
		// because Stripe metadata maps strings to strings.
		String intent = Fixtures.paymentIntent(stripe.getStripeCustomerId(), stripe.getStripePaymentMethodId(), 6667,
				"{\"isUpgrade\":\"true\",\"addedUsersNb\":\"0\",\"withActiveUsersOnly\":\"false\"}");
		assertEquals(201, rest.postForEntity("/api/billing/webhook",
				Fixtures.signedEvent("payment_intent.succeeded", intent, BillingTest.WEBHOOK_SECRET), Map.class).getStatusCodeValue());
		assertEquals(AccountUpgradeStatuses.UPGRADE_SUCCESS, context.getBean(AccountUpgradeService.class).get(status.getId()).getStatus());
		assertEquals(pro.getName(), reload(account).getPackageName());
		// Pro's 20 per seat times the five seats gives the monthly price of 100.
		assertEquals(100.0, reload(account).getMonthlyPrice());
	}
}
