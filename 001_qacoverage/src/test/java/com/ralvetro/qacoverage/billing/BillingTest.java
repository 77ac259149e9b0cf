/*
 * Covers the billing endpoints: saving, replacing and deleting a card, billing data, manual
 * payment, billing history, periodicity and the Stripe webhook. Cards go through the Stripe server
 * started before all tests, which declines charges. Successful payments are therefore made only by
 * posting a signed payment_intent.succeeded event built by Fixtures, using the secret the
 * application accepts. Each test makes its own account and reads the stored Stripe customer, card
 * and subscription ids through stripeData, to put into events or compare.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.billing.BillingStripeApiService;

/**
 * D2 and D3: card, payment and history against the Stripe stand-in, and the signed Stripe webhook.
 */
class BillingTest extends SaasTestBase {

	/**
	 * Signing secret for the posted events; one test signs with a different string to get the
	 * event refused.
	 */
	static final String WEBHOOK_SECRET = "whsec_local";

	@Autowired
	private ApplicationContext context;

	@BeforeAll
	static void stripe() throws Exception {
		TestServers.startStub("stripe", 12111);
	}

	/**
	 * Request body of a card in the field names the payment-method endpoint takes; isRecurrent
	 * true leads to a subscription, as cardAndPaymentRules shows, and AccountUpgradeTest reuses
	 * this.
	 */
	static Map<String, Object> card(String number, String expiry, boolean recurrent) {
		return Map.of("ccNumber", number, "ccCvc", "123", "ccExpiryDate", expiry, "ccHolderName", "Jane Doe", "isRecurrent", recurrent);
	}

	private ResponseEntity<Map> saveCard(String token, Account account, Map<String, Object> card) {
		return call(HttpMethod.PUT, "/api/billing/payment-method/account/" + account.getName(), token, card, Map.class);
	}

	private ResponseEntity<Map> pay(String token, Account account) {
		return call(HttpMethod.POST, "/api/billing/pay/account/" + account.getName(), token, Map.of(), Map.class);
	}

	private Map history(String token, Account account) {
		// Page 1 with up to 10 rows; the result holds total and the rows in billingHistoryDatas.
		return call(HttpMethod.GET, "/api/billing/history/account/" + account.getName() + "?page=1&limit=10", token, null, Map.class).getBody();
	}

	private BillingStripeApiData stripeData(Account account) {
		// Goes from the account to its payment method and from there to the stored Stripe ids, so
		// the tests call it only after a card has been saved.
		return context.getBean(BillingStripeApiService.class)
				.getByPaymentMethod(context.getBean(BillingPaymentMethodService.class).getPaymentMethodByAccountId(account));
	}

	@Test
	void cardIsStoredAndPaymentIsDeclined() {
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 10, null);
		String token = adminToken();
		ResponseEntity<Map> card = saveCard(token, account, card("4242424242424242", "12/2030", false));
		assertEquals(200, card.getStatusCodeValue());
		// Only the last four digits come back, and the card type is worked out from the number.
		assertEquals("4242", card.getBody().get("ccNumberAnonymized"));
		assertEquals("visa", card.getBody().get("ccType"));

		Map info = call(HttpMethod.GET, "/api/billing/account/" + account.getName(), token, null, Map.class).getBody();
		// Prices come back as text with two decimals, so 20.0 reads as "20.00".
		assertEquals("20.00", info.get("monthlyPrice"));
		assertEquals("4242", ((Map) info.get("paymentMethod")).get("ccNumberAnonymized"));
		String billingData = "/api/billing/account/" + account.getName() + "/billing-data";
		call(HttpMethod.PUT, billingData, token, Map.of("address", "1 Main St", "vat", "FR123"), Map.class);
		assertEquals(Map.of("address", "1 Main St", "vat", "FR123"), call(HttpMethod.GET, billingData, token, null, Map.class).getBody());

		ResponseEntity<Map> pay = pay(token, account);
		// The Stripe server declines the charge, its error code is passed on in the body, and
		// nothing is added to the history.
		assertEquals(400, pay.getStatusCodeValue());
		assertEquals("CARD_DECLINED", pay.getBody().get("errorCode"));
		assertEquals(0, history(token, account).get("total"));
	}

	@Test
	void cardAndPaymentRules() {
		String token = adminToken();
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 10, null);
		// With no card saved, the payment is refused on the payment method.
		assertEquals("INVALID_PAYMENT_METHOD", pay(token, account).getBody().get("statusMessage"));
		// Month 13 is refused as invalid data, while a number that differs only in its last digit
		// comes back with Stripe's INCORRECT_NUMBER code.
		assertEquals("INVALID_DATA", saveCard(token, account, card("4242424242424242", "13/2030", false)).getBody().get("statusMessage"));
		assertEquals("INCORRECT_NUMBER", saveCard(token, account, card("4242424242424241", "12/2030", false)).getBody().get("errorCode"));
		Account free = Fixtures.account(context, "SAAS", "MONTHLY", 0.0, 0.0, 0.0, 10, null);
		// Zero prices make a free plan, which has nothing to pay.
		assertEquals("NO_PAYMENT_FOR_FREE_PLAN", pay(token, free).getBody().get("statusMessage"));
		Account perpetual = Fixtures.account(context, "ON_PREMISE", "PERPETUAL", 0.0, 0.0, 900.0, 10, null);
		// An account with PERPETUAL periodicity refuses a recurrent card.
		assertEquals("RECURRENT_NOT_ACCEPTED_FOR_PERPETUAL",
				saveCard(token, perpetual, card("4242424242424242", "12/2030", true)).getBody().get("statusMessage"));

		// A card replaced by a recurrent one subscribes the account; paying by hand is then refused.
		saveCard(token, account, card("4242424242424242", "12/2030", false));
		assertEquals("mastercard", saveCard(token, account, card("5555555555554444", "12/2030", true)).getBody().get("ccType"));
		assertNotNull(stripeData(account).getStripeSubscriptionId());
		assertEquals("YOUR_PAYMENT_METHOD_IS_RECURRENT", pay(token, account).getBody().get("statusMessage"));
		// A new periodicity replaces the subscription.
		String subscription = stripeData(account).getStripeSubscriptionId();
		assertEquals("BILLING_PERIOD_UPDATED", call(HttpMethod.PATCH, "/api/billing/periodicity/account/" + account.getName(), token,
				Map.of("periodicity", "YEARLY"), Map.class).getBody().get("statusMessage"));
		// Moving to YEARLY puts a subscription with a new id in place of the old one.
		assertNotEquals(subscription, stripeData(account).getStripeSubscriptionId());
		String url = "/api/billing/payment-method/account/" + account.getName();
		assertEquals("PAYMENT_METHOD_DELETED", call(HttpMethod.DELETE, url, token, null, Map.class).getBody().get("statusMessage"));
		// The second DELETE finds no card left and answers 404.
		assertEquals(404, call(HttpMethod.DELETE, url, token, null, Map.class).getStatusCodeValue());
	}

	@Test
	void signedWebhookEventRecordsPaymentAndRenewsAccount() throws Exception {
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 10, null);
		String token = adminToken();
		saveCard(token, account, card("4242424242424242", "12/2030", false));
		BillingStripeApiData stripe = stripeData(account);

		ResponseEntity<Map> webhook = rest.postForEntity("/api/billing/webhook", Fixtures.signedEvent("payment_intent.succeeded",
				Fixtures.paymentIntent(stripe.getStripeCustomerId(), stripe.getStripePaymentMethodId(), 2000, "{}"), WEBHOOK_SECRET), Map.class);
		assertEquals(201, webhook.getStatusCodeValue());
		Map history = history(token, account);
		assertEquals(1, history.get("total"));
		Map row = ((List<Map>) history.get("billingHistoryDatas")).get(0);
		assertEquals("SUCCEEDED", row.get("transactionStatus"));
		assertEquals("20.00", row.get("paidAmount"));
		assertTrue(((String) row.get("invoiceFilePath")).endsWith(".pdf"));
		long days = context.getBean(AccountService.class).getRemainingDaysBeforeExpiration(context.getBean(AccountService.class).getByName(account.getName()));
		// The account started with 10 days; one more month gives 38 to 41, so any value above 35
		// shows the renewal whatever the month's length.
		assertTrue(days > 35, "end date moved on one month: " + days);
	}

	@Test
	void webhookRefusesBadSignaturesAndRecordsFailures() throws Exception {
		Account account = Fixtures.account(context, "SAAS", "MONTHLY", 20.0, 192.0, 0.0, 10, null);
		String token = adminToken();
		saveCard(token, account, card("4242424242424242", "12/2030", false));
		BillingStripeApiData stripe = stripeData(account);
		String intent = Fixtures.paymentIntent(stripe.getStripeCustomerId(), stripe.getStripePaymentMethodId(), 2000, "{}");

		ResponseEntity<Map> forged = rest.postForEntity("/api/billing/webhook",
				Fixtures.signedEvent("payment_intent.succeeded", intent, "whsec_other"), Map.class);
		assertEquals(400, forged.getStatusCodeValue());
		assertEquals("BAD_WEBHOOK_SIGNATURE", forged.getBody().get("statusMessage"));

		assertEquals(201, rest.postForEntity("/api/billing/webhook",
				Fixtures.signedEvent("payment_intent.payment_failed", intent, WEBHOOK_SECRET), Map.class).getStatusCodeValue());
		Map row = ((List<Map>) history(token, account).get("billingHistoryDatas")).get(0);
		assertEquals("FAILED", row.get("transactionStatus"));
		assertEquals("", row.get("invoiceFilePath"));
	}
}
