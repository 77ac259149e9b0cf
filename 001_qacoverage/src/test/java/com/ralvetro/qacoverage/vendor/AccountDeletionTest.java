/*
 * Takes a registered SaaS owner from a deletion request, which mails the back-office NEW_PROSPECT
 * recipient, to deleting the account outright. It then checks that the account row, its FTP folder
 * and its Stripe customer are gone. The recipient is added first and removed in finally, so it
 * doesn't outlive the test. Here owner[0] is used as the account name and owner[1] as the username
 * and email.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingStripeApiRepository;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;
import com.stripe.model.Customer;

/**
 * D5: an account owner asks the vendor to delete the account, or deletes it.
 */
class AccountDeletionTest extends VendorTestBase {

	@Autowired
	private UserService userService;
	@Autowired
	private UserRoleService userRoleService;
	@Autowired
	private UserAccountPrivilegeService privilegeService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private BillingStripeApiRepository stripeData;

	@Test
	void ownerRequestsDeletionThenDeletesOwnAccount() throws Exception {
		String admin = adminToken();
		// A unique address, so the mail read later belongs to this test alone.
		String sales = unique("sales") + "@bo.test";
		body(201, call(HttpMethod.POST, "/api/bo/notification-mail", admin, Map.of("email", sales, "category", "NEW_PROSPECT", "isActive", true), Map.class));
		String[] owner = registerSaas(saasPackage(admin).get("webTag"));
		try {
			String token = login(owner[0], owner[1], PASSWORD);
			assertEquals("WRONG_CREDENTIALS", body(400, call(HttpMethod.DELETE, "/api/users/account/delete/request", token,
					Map.of("username", owner[1], "password", "Wrong#2026x"), Map.class)).get("statusMessage"));
			// The request carries the owner's username and password in the body; a wrong password
			// was refused just above.
			Map<String, Object> credentials = Map.of("username", owner[1], "password", PASSWORD);
			body(200, call(HttpMethod.DELETE, "/api/users/account/delete/request", token, credentials, Map.class));
			assertTrue(mail(sales, 2).contains(owner[0]));
			// A request only asks. The owner's role still lacks the privilege to delete, so the
			// direct delete is forbidden.
			assertEquals(403, call(HttpMethod.DELETE, "/api/users/account/delete", token, credentials, Map.class).getStatusCodeValue());

			// Only '**' or '***' may delete; no API gives a SaaS customer role either, so the test does.
			UserRole role = userService.getUserByUsername(owner[0] + "@" + owner[1]).getUserRole();
			// The privilege is added to the owner's role and saved through the services, after
			// which the delete is allowed.
			role.addAccountPrivilege(privilegeService.getPrivilegeByName("**"));
			userRoleService.save(role);
			furnish(admin, owner[0]);
			Account account = accountService.getByName(owner[0]);
			// A Stripe stub is started on port 12111 before the customer calls. The customer is
			// saved against the account in a billing row, so the deletion has one to remove.
			TestServers.startStub("stripe", 12111);
			String customer = Customer.create(Map.of("email", owner[1])).getId();
			stripeData.save(new BillingStripeApiData(null, customer, null, null, account, null));
			// A fresh login after the grant; the delete uses this token, not the one refused
			// above.
			token = login(owner[0], owner[1], PASSWORD);
			body(200, call(HttpMethod.DELETE, "/api/users/account/delete", token, credentials, Map.class));
			assertNull(accountService.getByName(owner[0]));
			// The FTP folder is named after the account id, which was read before the delete.
			assertFalse(Files.exists(TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + account.getId())));
			assertTrue(Customer.retrieve(customer).getDeleted());
		} finally {
			// Finds the recipient by its address and deletes it whether or not the test passed.
			String id = (String) ((java.util.List<Map>) call(HttpMethod.GET, "/api/bo/notification-mail?page=1&limit=5&search=" + sales, admin, null)
					.get("backOfficeNotificationMails")).get(0).get("id");
			call(HttpMethod.DELETE, "/api/bo/notification-mail?ids=" + id, admin, null);
		}
	}
}
