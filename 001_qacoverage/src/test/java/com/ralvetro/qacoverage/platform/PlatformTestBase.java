/*
 * Gives the platform tests users who each live in an account of their own. newMember() saves an
 * account and a role through the services. newUser() then invites a user over HTTP and sets its
 * password from the token in the invitation mail. Mails are found by polling the SMTP test server
 * for a subject and first recipient, and link() cuts tokens out of their HTML.
 */
package com.ralvetro.qacoverage.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.user.role.UserAccountPrivilegeService;
import com.ralvetro.qacoverage.service.user.role.UserRoleService;

/**
 * Fixtures of the platform tests: accounts, roles and invited users of their own, and the mails
 * the SMTP test server received.
 */
abstract class PlatformTestBase extends SaasTestBase {

	/**
	 * The password every invited member gets, and the one token() logs in with.
	 */
	static final String PASSWORD = "Secret#2026a";
	/** The front end the mails link to (app.base.url). */
	static final String APP = "http://" + TestServers.HOST + ":4200";

	@Autowired
	AccountService accountService;
	@Autowired
	LanguageService languageService;
	@Autowired
	UserRoleService userRoleService;
	@Autowired
	UserAccountPrivilegeService privilegeService;

	/**
	 * Appends the first 8 characters of a random UUID, for example acc followed by 8 hex digits
	 * and a dash-free suffix.
	 */
	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * A user of an account of its own (the seeded account takes only five users).
	 */
	record Member(String account, String email) {
	}

	/**
	 * A user with password {@link #PASSWORD} and a role with the given privilege, in a new
	 * activated account of the given licence type ending after the given number of hours.
	 */
	Member newMember(String licenseType, long hoursLeft, String privilege) throws Exception {
		// The account gets a unique name and an end date hoursLeft hours from now; the licence
		// type is passed near the end of the constructor arguments.
		Account account = accountService.save(new Account(unique("acc"), "UTC", "en-ca", new Date(),
				new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hoursLeft)), 5, 5, 100, 5, 60, 100,
				languageService.getByCode("EN"), 0.0, 0.0, 0.0, "", "MONTHLY", null, licenseType, true));
		// The role holds only the one privilege named by the caller.
		String roleId = userRoleService.save(new UserRole(unique("ROLE_"), account, List.of(privilegeService.getPrivilegeByName(privilege))))
				.getId().toString();
		return new Member(account.getName(), newUser(account.getName(), roleId));
	}

	Member newMember() throws Exception {
		// A SAAS account ending 300 days from now, with a member that only has VIEW_PROJECT.
		return newMember("SAAS", 24 * 300, "VIEW_PROJECT");
	}

	String token(Member member) {
		return login(member.account(), member.email(), PASSWORD);
	}

	/**
	 * Invites a user with POST /api/users and sets its password with the token of the mail it gets
	 * (POST /api/password); returns its email.
	 */
	private String newUser(String accountName, String roleId) throws Exception {
		String email = unique("user") + "@example.com";
		// The administrator invites exactly one username; 201 is expected.
		assertEquals(201, call(HttpMethod.POST, "/api/users", adminToken(), Map.of("accountName", accountName, "language", "en",
				"status", "ACTIVE", "usernames", List.of(email), "userRoleId", roleId), List.class).getStatusCodeValue());
		// The token is found anywhere after the create-password path, wherever the link's host
		// points.
		String token = link(mail(email, "New Account: Authentication Settings"), "/auth/create-password/");
		assertEquals(Map.of("username", email, "accountName", accountName),
				rest.postForObject("/api/password", Map.of("token", token, "password", PASSWORD), Map.class));
		return email;
	}

	Map<?, ?> post(String url, Object body) {
		return rest.postForObject(url, body, Map.class);
	}

	/**
	 * Waits for the mail with this subject to this address.
	 */
	static MimeMessage message(String to, String subject) throws Exception {
		// Tries 150 times at 100 ms, about 15 seconds, then fails. Only the first TO recipient is
		// compared.
		for (int i = 0; i < 150; i++) {
			for (MimeMessage message : TestServers.smtp.getReceivedMessages()) {
				if (subject.equals(message.getSubject()) && to.equals(message.getRecipients(Message.RecipientType.TO)[0].toString())) {
					return message;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No mail '" + subject + "' to " + to);
	}

	/**
	 * The HTML of the mail with this subject to this address.
	 */
	static String mail(String to, String subject) throws Exception {
		// Assumes a multipart mail whose first part is the HTML as a String.
		return (String) ((MimeMultipart) message(to, subject).getContent()).getBodyPart(0).getContent();
	}

	/**
	 * What follows the path in the first link of the HTML that holds it.
	 */
	static String link(String html, String path) {
		// Captures up to the next quote or '<', so the token ends where the href attribute or the
		// text ends. Returns null when the path is absent.
		Matcher matcher = Pattern.compile(Pattern.quote(path) + "([^\"<]+)").matcher(html);
		return matcher.find() ? matcher.group(1) : null;
	}
}
