/*
 * Checks the mails the program sends: the daily account job, password reset, forgotten accounts,
 * service requests, and the effect of mail settings and templates. Mails are read back from the
 * SMTP test server through the base class's message() and mail() helpers, which wait for a given
 * subject and recipient. In the SendGrid test they are read from the stub's /mails list instead.
 * Each test mails a freshly made member or address, so lookups do not pick up mails from other
 * tests. Tests that change settings for the qacoverage account (sender, FTP host, template,
 * outbound channel) put the old values back in finally blocks, so later tests still see the
 * defaults.
 */
package com.ralvetro.qacoverage.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;
import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.rest.account.settings.AccountExpiredCheckerScheduler;
import com.ralvetro.qacoverage.service.backOffice.notification.BackOfficeNotificationMailService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;

/**
 * A5, B8, B9, C10, C11, L1: the daily account mails, password reset, forgotten accounts, mail and
 * FTP settings, service requests, and templated mail through SMTP or SendGrid.
 */
class MailTest extends PlatformTestBase {

	@Autowired
	AccountExpiredCheckerScheduler scheduler;
	@Autowired
	BackOfficeNotificationMailService backOfficeNotificationMailService;
	@Autowired
	SystemParameterService systemParameterService;
	@Autowired
	JdbcTemplate jdbcTemplate;

	/**
	 * The body is the bare email string sent as JSON, not an object. The whole entity is returned
	 * so callers can check the status as well as the body.
	 */
	private ResponseEntity<Map> forgetAccount(String email) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return rest.postForEntity("/api/user/forget-account", new HttpEntity<>(email, headers), Map.class);
	}

	@Test
	void dailyJobMailsFeedbackToNewAccountsAndAlertsBeforeTheEnd() throws Exception {
		// 2 * 24 + 1 = 49 hours until the end, which the alert is expected to report as "2 day(s)
		// left".
		Member manager = newMember("SAAS", 2 * 24 + 1, "MANAGE_ACCOUNT_SETTINGS");
		// Moves the account's creation back one day. After that, the scheduler run below is
		// expected to send it the feedback mail.
		jdbcTemplate.update("UPDATE qacoverage_account SET created_at = ? WHERE name = ?",
				new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)), manager.account());

		// Runs the daily job directly instead of waiting for its schedule.
		scheduler.checkAccountsToBeNotified();

		// The greeting uses the part of the email before '@'.
		assertTrue(mail(manager.email(), "QaCoverage Feedback").contains("Hello " + manager.email().substring(0, manager.email().indexOf('@')) + ","));
		String alert = mail(manager.email(), "Add your payment method");
		assertTrue(alert.contains("<b>" + manager.account() + "</b> has 2 day(s) left"), alert);
		assertTrue(alert.contains("href=\"" + APP + "/" + manager.account() + "/account-settings/billing\""), alert);
		// Polls every 100 ms for up to 50 tries, about 5 seconds, until the mailed period is
		// stored on the account.
		for (int i = 0; i < 50 && accountService.getByName(manager.account()).getExpirationEmailPeriod() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("TWO_DAYS", accountService.getByName(manager.account()).getExpirationEmailPeriod());
	}

	@Test
	void passwordResetMailsALinkWhoseTokenSetsANewPassword() throws Exception {
		Member member = newMember();
		String email = member.email();
		assertEquals(Map.of("statusMessage", "PASSWORD_TOKEN_CREATED"), post("/api/password/reset", Map.of("username", email, "accountName", member.account())));
		String html = mail(email, "Reset Password");
		assertTrue(html.contains("href=\"" + APP + "/" + member.account() + "\""), html);
		// The token is the text after the create-password path in the mail's link.
		String token = link(html, APP + "/auth/create-password/");
		assertEquals(Map.of("statusMessage", "PASSWORD_TOKEN_VALID"), rest.getForObject("/api/password?token=" + token, Map.class));

		// Both short and Abcdefgh are refused, while Changed#2026b below is accepted.
		assertEquals(Map.of("statusMessage", "INVALID_PASSWORD"), post("/api/password", Map.of("token", token, "password", "short")));
		assertEquals(Map.of("statusMessage", "INVALID_PASSWORD"), post("/api/password", Map.of("token", token, "password", "Abcdefgh")));
		assertEquals(Map.of("username", email, "accountName", member.account()), post("/api/password", Map.of("token", token, "password", "Changed#2026b")));
		// token() logs in with PASSWORD, which no longer works once the password has changed.
		assertNull(token(member));
		String userToken = login(member.account(), email, "Changed#2026b");
		// The token cannot be used a second time.
		assertEquals(Map.of("statusMessage", "PASSWORD_TOKEN_NOT_FOUND"), post("/api/password", Map.of("token", token, "password", "Again#2026c")));
		assertEquals(Map.of("statusMessage", "USER_NOT_FOUND"), post("/api/password/reset", Map.of("username", "nobody@example.com", "accountName", "qacoverage")));

		// Changing the password while logged in needs the current password, so the old PASSWORD is
		// refused.
		assertEquals(Map.of("statusMessage", "WRONG_USER_PASSWORD"), call(HttpMethod.PATCH, "/api/password", userToken,
				Map.of("oldPassword", PASSWORD, "newPassword", "Again#2026c"), Map.class).getBody());
		assertEquals(Map.of("statusMessage", "PASSWORD_UPDATED"), call(HttpMethod.PATCH, "/api/password", userToken,
				Map.of("oldPassword", "Changed#2026b", "newPassword", "Again#2026c"), Map.class).getBody());
		assertTrue(login(member.account(), email, "Again#2026c") != null);
	}

	@Test
	void forgottenAccountsAreMailed() throws Exception {
		Member member = newMember();
		assertEquals(Map.of("statusMessage", "FORGET_ACCOUNT_MAIL_SENT"), forgetAccount(member.email()).getBody());
		assertTrue(mail(member.email(), "Forget your account").contains("<li><a href=\"" + APP + "/" + member.account() + "\">"));
		// An address with no account answers 404, and a string that is not an address answers
		// INVALID_EMAIL.
		assertEquals(404, forgetAccount("nobody@example.com").getStatusCodeValue());
		assertEquals(Map.of("statusMessage", "INVALID_EMAIL"), forgetAccount("nobody").getBody());
	}

	@Test
	void mailAndFtpSettingsAndTemplatesCanBeReadAndChanged() throws Exception {
		String token = adminToken();
		Member member = newMember();
		// The current SMTP and FTP settings are captured so the finally block can restore them.
		Map<?, ?> smtp = call(HttpMethod.GET, "/api/system-parameters/smtp/account/qacoverage", token, null, Map.class).getBody();
		assertEquals(List.of("SMTP_RELAY", TestServers.HOST, "3025", "QACoverage", ""),
				List.of(smtp.get("emailOutbound"), smtp.get("smtpHostUrl"), smtp.get("smtpPort"), smtp.get("smtpFrom"), smtp.get("smtpPassword")));
		Map<?, ?> ftp = call(HttpMethod.GET, "/api/system-parameters/ftp/account/qacoverage", token, null, Map.class).getBody();
		assertEquals(List.of(TestServers.HOST, "qacoverage", "qacoverage", ""),
				List.of(ftp.get("ftpHostName"), ftp.get("ftpUsername"), ftp.get("ftpDirectory"), ftp.get("ftpPassword")));
		try {
			assertEquals(Map.of("statusMessage", "SMTP_PARAMETER_UPDATED"), call(HttpMethod.PATCH, "/api/system-parameters/smtp", token,
					Map.of("accountName", "qacoverage", "smtpFrom", "QA Team"), Map.class).getBody());
			assertEquals(Map.of("statusMessage", "INVALID_DATA"), call(HttpMethod.PATCH, "/api/system-parameters/smtp", token,
					Map.of("accountName", "qacoverage", "smtpFromEmail", "nomail"), Map.class).getBody());
			assertEquals(Map.of("statusMessage", "FTP_PARAMETER_UPDATED"), call(HttpMethod.PATCH, "/api/system-parameters/ftp", token,
					Map.of("accountName", "qacoverage", "ftpHostUrl", "http://files.example.com"), Map.class).getBody());
			assertEquals("http://files.example.com", call(HttpMethod.GET, "/api/system-parameters/ftp/account/qacoverage", token, null, Map.class)
					.getBody().get("ftpHostUrl"));
			// The template body uses FreeMarker syntax, looping over the links model value.
			assertEquals(Map.of("statusMessage", "MAIL_TEMPLATE_SAVED"), call(HttpMethod.PUT, "/api/system-parameters/mail-template", token,
					Map.of("type", "FORGET_ACCOUNT", "language", "en", "subject", "Other", "content", "<p>Yours: <#list links as link>${link}</#list></p>"), Map.class).getBody());

			forgetAccount(member.email());
			// an existing template takes the new subject and content; the sender name is the new one
			assertEquals("<p>Yours: " + APP + "/" + member.account() + "</p>", mail(member.email(), "Other"));
			assertEquals("QA Team", ((InternetAddress) message(member.email(), "Other").getFrom()[0]).getPersonal());
		} finally {
			// Restores the sender, FTP host and the English FORGET_ACCOUNT template; the template
			// content is read from the classpath HTML.
			call(HttpMethod.PATCH, "/api/system-parameters/smtp", token, Map.of("accountName", "qacoverage", "smtpFrom", smtp.get("smtpFrom")), Map.class);
			call(HttpMethod.PATCH, "/api/system-parameters/ftp", token, Map.of("accountName", "qacoverage", "ftpHostUrl", ftp.get("ftpHostUrl")), Map.class);
			call(HttpMethod.PUT, "/api/system-parameters/mail-template", token, Map.of("type", "FORGET_ACCOUNT", "language", "en", "subject", "Forget your account",
					"content", new String(new ClassPathResource("email-templates/EN/FORGET_ACCOUNT.html").getInputStream().readAllBytes(), StandardCharsets.UTF_8)), Map.class);
		}
	}

	@Test
	void serviceRequestMailsTheVendor() throws Exception {
		// A unique address of type NEW_PROSPECT, so the mail lookup below matches only this
		// request. It is deleted in finally.
		BackOfficeNotificationMail vendor = new BackOfficeNotificationMail(unique("sales") + "@qacoverage.local", true, "NEW_PROSPECT");
		backOfficeNotificationMailService.save(vendor);
		try {
			assertEquals("SERVICES_REQUEST_SENT", call(HttpMethod.POST, "/api/services", adminToken(),
					Map.of("service", "Training", "description", "Two days on site"), String.class).getBody());
			String html = mail(vendor.getEmail(), "New service request");
			assertTrue(html.contains("<li>User: Admin Qacoverage (" + ADMIN + ")</li>") && html.contains("<li>Service: Training</li>")
					&& html.contains("<li>Description: Two days on site</li>"), html);
		} finally {
			backOfficeNotificationMailService.delete(vendor);
		}
	}

	@Test
	void templatedMailGoesThroughSmtpOrSendGrid() throws Exception {
		String token = adminToken();
		Member member = newMember();
		String email = member.email();
		forgetAccount(email);
		// Under the default SMTP_RELAY settings, mails are sent from this sender.
		assertEquals(new InternetAddress("noreply@qacoverage.local", "QACoverage"), message(email, "Forget your account").getFrom()[0]);

		// The stub on port 8094 keeps every mail posted to it, and its /mails list returns them
		// all.
		TestServers.startStub("sendgrid", 8094);
		String sendGridMails = "http://" + TestServers.HOST + ":8094/mails";
		// The mails already kept are counted, so the new one is expected at index before.
		int before = rest.getForObject(sendGridMails, List.class).size();
		try {
			call(HttpMethod.PATCH, "/api/system-parameters/smtp", token, Map.of("accountName", "qacoverage", "emailOutbound", "SENDGRID_WEB_API",
					"sendGridFrom", "QACoverage SG", "sendGridFromEmail", "sg@qacoverage.local", "sendGridApiKey", "SG.test-key"), Map.class);
			assertEquals("sg@qacoverage.local", call(HttpMethod.GET, "/api/system-parameters/smtp/account/qacoverage", token, null, Map.class)
					.getBody().get("sendGridFromEmail"));
			post("/api/password/reset", Map.of("username", email, "accountName", member.account()));
			List<Map<String, Map<String, Object>>> kept = rest.getForObject(sendGridMails, List.class);
			// Polls every 100 ms for up to 100 tries, about 10 seconds, until a new mail appears.
			for (int i = 0; i < 100 && kept.size() == before; i++) {
				Thread.sleep(100);
				kept = rest.getForObject(sendGridMails, List.class);
			}
			Map<String, Object> mail = kept.get(before).get("mail");
			assertEquals(List.of("Reset Password", Map.of("name", "QACoverage SG", "email", "sg@qacoverage.local"),
					List.of(Map.of("to", List.of(Map.of("email", email))))), List.of(mail.get("subject"), mail.get("from"), mail.get("personalizations")));
			assertTrue(((List<Map<String, String>>) mail.get("content")).get(0).get("value").contains(APP + "/auth/create-password/"));
		} finally {
			// Switches back to SMTP relay and blanks the three SendGrid parameters set by the
			// PATCH above, through the service.
			call(HttpMethod.PATCH, "/api/system-parameters/smtp", token, Map.of("accountName", "qacoverage", "emailOutbound", "SMTP_RELAY"), Map.class);
			for (String name : List.of("api_sendGrid_from", "api_sendGrid_from_mail", "api_sendGrid_api_key")) {
				SystemParameter parameter = systemParameterService.getByNameAndAccountName(name, "qacoverage");
				parameter.setValue("");
				systemParameterService.save(parameter);
			}
		}
	}
}
