/*
 * Drives the super admin's back-office routes for SaaS accounts, on-premise account records and
 * notification mail recipients, covering both successes and refusals. Each test makes uniquely
 * named rows. The seeded qacoverage account is used only to show that its name is taken and that
 * it can't be changed or deleted. Deleting a registered, furnished account is checked beyond the
 * API: in the database, under the FTP root and against a Stripe stub.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingStripeApiRepository;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.stripe.model.Customer;

/**
 * C7: back-office SaaS accounts; C8: on-premise account records; C9: back-office mail recipients.
 */
class BackOfficeAccountTest extends VendorTestBase {

	@Autowired
	private AccountService accountService;
	@Autowired
	private BillingStripeApiRepository stripeData;

	/**
	 * Body for a new account with fixed limits and a term, a monthly price of 10 and an annual
	 * price of 120, twelve times the monthly one. The time zone varies so a search can find the
	 * account by it.
	 */
	private Map<String, Object> newAccount(String name, String timezone) {
		return map("name", name, "timezone", timezone, "language", "EN", "startDate", "2026-01-01", "endDate", "2027-01-01",
				"maxProjectsNumber", 3, "maxUsersNumber", 4, "maxTopicsNumber", 100, "displayLastUsedProject", 5, "attachmentLimit", 20,
				"annualPrice", "120", "monthlyPrice", "10");
	}

	@Test
	void superAdminManagesSaasAccounts() {
		String admin = adminToken();
		String name = unique("bo");
		body(201, call(HttpMethod.POST, "/api/account", admin, newAccount(name, "America/Araguaina"), Map.class));
		// A keyword matches the time zone too.
		String id = (String) ((List<Map>) call(HttpMethod.GET, "/api/account?page=1&limit=50&search=Araguaina", admin, null).get("accounts"))
				.stream().filter(a -> name.equals(a.get("name"))).findFirst().orElseThrow().get("id");
		body(200, call(HttpMethod.PATCH, "/api/account", admin, Map.of("id", id, "monthlyPrice", "20"), Map.class));
		// Only the monthly price was sent, yet the annual price reads 240.00: 20 × 12, shown with
		// two decimals.
		assertEquals("240.00", call(HttpMethod.GET, "/api/account/" + id, admin, null).get("annualPrice"));
		// A new term wholly after the stored one is checked against itself, not the stored end.
		body(200, call(HttpMethod.PATCH, "/api/account", admin, Map.of("id", id, "startDate", "2027-02-01", "endDate", "2028-02-01"), Map.class));
		// The first category the account may still get. After adding it, the account lists exactly
		// one.
		Map<?, ?> category = (Map<?, ?>) call(HttpMethod.GET, "/api/account/" + id + "/available-topic-categories", admin, null, List.class).getBody().get(0);
		body(201, call(HttpMethod.POST, "/api/account/" + id + "/topic-category", admin, Map.of("topicCategoryId", category.get("topicCategoryId")), Map.class));
		assertEquals(1, call(HttpMethod.GET, "/api/account/" + id + "/topic-category", admin, null, List.class).getBody().size());
		body(200, call(HttpMethod.DELETE, "/api/account?ids=" + id, admin, null, Map.class));
		// No expected status is given here, so only the message is compared.
		assertEquals("ACCOUNT_NOT_FOUND", call(HttpMethod.GET, "/api/account/" + id, admin, null).get("statusMessage"));
	}

	@Test
	void accountRulesAndDeletionOfARegisteredAccount() throws Exception {
		String admin = adminToken();
		// The seeded account's name is taken. That account can be neither updated nor deleted, and
		// both refusals answer 401.
		assertEquals("ACCOUNT_NAME_USED", body(400, call(HttpMethod.POST, "/api/account", admin, newAccount("qacoverage", "UTC"), Map.class)).get("statusMessage"));
		String defaultId = accountService.getByName("qacoverage").getId().toString();
		assertEquals("ACCOUNT_CANNOT_BE_UPDATED", body(401, call(HttpMethod.PATCH, "/api/account", admin, Map.of("id", defaultId, "timezone", "UTC"), Map.class)).get("statusMessage"));
		assertEquals("ACCOUNT_CANNOT_BE_DELETED", body(401, call(HttpMethod.DELETE, "/api/account?ids=" + defaultId, admin, null, Map.class)).get("statusMessage"));

		String[] owner = registerSaas(saasPackage(admin).get("webTag"));
		// The owner is found by a username made of both owner parts joined by @.
		Map<String, Object> searched = call(HttpMethod.POST, "/api/account/search?page=1&limit=5", admin, Map.of("searchCriterias",
				List.of(Map.of("searchField", "USERNAME", "searchOperation", "EQUAL", "searchValue", owner[0] + "@" + owner[1]))));
		String id = (String) ((List<Map>) searched.get("accounts")).get(0).get("id");
		assertEquals("MAX_USERS_CANNOT_DECREASE", body(401, call(HttpMethod.PATCH, "/api/account", admin, Map.of("id", id, "maxUsersNumber", 0), Map.class)).get("statusMessage"));

		// Deleting a registered and furnished account removes its rows, its FTP folder and its
		// Stripe customer.
		furnish(admin, owner[0]);
		TestServers.startStub("stripe", 12111);
		String customer = Customer.create(Map.of("email", owner[1])).getId();
		// The billing row ties the Stripe customer to the account so the deletion can remove it.
		stripeData.save(new BillingStripeApiData(null, customer, null, null, accountService.getByName(owner[0]), null));
		body(200, call(HttpMethod.DELETE, "/api/account?ids=" + id, admin, null, Map.class));
		assertNull(accountService.getByName(owner[0]));
		// The folder is named after the id string the search returned.
		assertFalse(Files.exists(TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + id)));
		assertTrue(Customer.retrieve(customer).getDeleted());
	}

	@Test
	void superAdminManagesOnPremiseAccountRecords() {
		String admin = adminToken();
		String name = unique("op");
		body(201, call(HttpMethod.POST, "/api/on-premise/account", admin, newAccount(name, "UTC"), Map.class));
		String id = (String) find("/api/on-premise/account", "accounts", admin, name).get("id");
		Map<String, Object> account = call(HttpMethod.GET, "/api/on-premise/account/" + id, admin, null);
		// The price sent as 10 reads back as 10.00. The discount, not sent at all, reads 0.0.
		assertEquals("10.00", account.get("monthlyPrice"));
		assertEquals(0.0, account.get("annualDiscount"));
		body(200, call(HttpMethod.PATCH, "/api/on-premise/account", admin, Map.of("id", id, "monthlyPrice", "20"), Map.class));
		// As for SaaS accounts, 20 a month gives 240.00 a year.
		assertEquals("240.00", call(HttpMethod.GET, "/api/on-premise/account/" + id, admin, null).get("annualPrice"));
		// Moving the term wholly after the stored one is accepted here too.
		body(200, call(HttpMethod.PATCH, "/api/on-premise/account", admin, Map.of("id", id, "startDate", "2027-02-01", "endDate", "2028-02-01"), Map.class));
		body(200, call(HttpMethod.DELETE, "/api/on-premise/account?ids=" + id, admin, null, Map.class));
		assertEquals("ACCOUNT_NOT_FOUND", call(HttpMethod.GET, "/api/on-premise/account/" + id, admin, null).get("statusMessage"));
	}

	@Test
	void superAdminManagesMailRecipientsThatGetProspectMails() throws Exception {
		String admin = adminToken();
		String email = unique("sales") + "@bo.test";
		// An unknown category is refused with INVALID_DATA.
		assertEquals("INVALID_DATA", body(400, call(HttpMethod.POST, "/api/bo/notification-mail", admin,
				Map.of("email", email, "category", "NO_SUCH_CATEGORY", "isActive", true), Map.class)).get("statusMessage"));
		body(201, call(HttpMethod.POST, "/api/bo/notification-mail", admin, Map.of("email", email, "category", "NEW_PROSPECT", "isActive", true), Map.class));
		String id = (String) ((List<Map>) call(HttpMethod.GET, "/api/bo/notification-mail?page=1&limit=5&search=" + email, admin, null)
				.get("backOfficeNotificationMails")).get(0).get("id");
		try {
			String[] owner = registerSaas(saasPackage(admin).get("webTag"));
			// Registering a SaaS owner mails this NEW_PROSPECT recipient, and the mail names the
			// owner's email.
			assertTrue(mail(email, 1).contains(owner[1]));
			body(200, call(HttpMethod.PATCH, "/api/bo/notification-mail", admin, Map.of("id", id, "isActive", false), Map.class));
			assertEquals(false, call(HttpMethod.GET, "/api/bo/notification-mail/" + id, admin, null).get("isActive"));
		} finally {
			// Runs even if the checks fail, so the recipient doesn't get mails from later tests.
			body(200, call(HttpMethod.DELETE, "/api/bo/notification-mail?ids=" + id, admin, null, Map.class));
		}
		// After deletion the same id answers 404.
		assertEquals("MAIL_NOT_FOUND", body(404, call(HttpMethod.GET, "/api/bo/notification-mail/" + id, admin, null, Map.class)).get("statusMessage"));
	}
}
