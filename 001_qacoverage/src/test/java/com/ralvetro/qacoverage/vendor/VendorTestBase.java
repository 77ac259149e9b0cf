/*
 * Gives the vendor tests shared helpers on top of SaasTestBase, using its rest client, its
 * five-argument call, adminToken and login. The package builders create a role, a package and a
 * price range in the order the server needs, then return the package as read back. registerSaas
 * chains registration, status polling, mail reading and password creation. Status and mail reads
 * poll 100 times at 200 ms, because registration goes on after the request returns and reports
 * ON_GOING meanwhile. Names and addresses come from unique(), so tests can share one server and
 * database.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;

/**
 * What the vendor-side tests share: packages built by the super admin, a SaaS registration
 * followed to its end, and the mails the SMTP test server received.
 */
abstract class VendorTestBase extends SaasTestBase {

	/**
	 * Meets the server's password rules, unlike the plain word the on-premise test sends. Every
	 * created user gets it, so logins can rely on it.
	 */
	static final String PASSWORD = "Secret#2026x";

	/**
	 * Pairs the arguments as key then value: map("a", 1, "b", 2) puts a, then b. LinkedHashMap
	 * keeps that order in the JSON and, unlike Map.of, is mutable and accepts null values. An odd
	 * argument count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
	 * ClassCastException.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static String unique(String prefix) {
		// Appends the first 8 characters of a random UUID, for example pkg plus 8 hex digits, to
		// keep names apart across tests.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * The response as a map, after checking its status.
	 */
	static Map<String, Object> body(int status, ResponseEntity<Map> response) {
		// The body goes into the failure message, so a wrong status shows the server's
		// statusMessage.
		assertEquals(status, response.getStatusCodeValue(), String.valueOf(response.getBody()));
		return response.getBody();
	}

	/**
	 * Returns the body without checking the status. Use body() when the status matters.
	 */
	Map<String, Object> call(HttpMethod method, String url, String token, Object body) {
		return call(method, url, token, body, Map.class).getBody();
	}

	/**
	 * The first row of a paged list (GET url with page=1) whose name is the given one.
	 */
	Map<String, Object> find(String url, String listKey, String token, String name) {
		// The name goes into the URL unencoded, and only the first 10 rows come back. So the name
		// must be URL-safe and distinctive, as unique() names are.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) call(HttpMethod.GET,
				url + "?page=1&limit=10&search=" + name, token, null).get(listKey);
		// The search may match other rows, so only an exact name counts. If there is no match,
		// NoSuchElementException is thrown.
		return rows.stream().filter(row -> name.equals(row.get("name"))).findFirst().orElseThrow();
	}

	/**
	 * Builds an active SaaS package as the super admin does: a user role of the default account
	 * as its default role, and a price range of 1-50 users at 10 a month. Returns it as GET
	 * /api/package/{id} shows it.
	 */
	Map<String, Object> saasPackage(String admin) {
		// The role and the package share this name, which lets tests find the package's role
		// later.
		String name = unique("pkg");
		// The role must exist in the default account first, or it cannot appear among the
		// package's available roles.
		body(201, call(HttpMethod.POST, "/api/user-role", admin, map("name", name, "accountName", "qacoverage", "privileges",
				List.of(Map.of("name", "VIEW_USERS"), Map.of("name", "MANAGE_ACCOUNT_SETTINGS"))), Map.class));
		body(201, call(HttpMethod.POST, "/api/package", admin, map("name", name, "trialDays", "30", "topicsNumber", 100,
				"projectsNumber", 5, "attachmentLimitMb", 50, "annualDiscount", 10, "status", true, "description", "test",
				"topicCategories", List.of("TEST_CASE", "REQUIREMENT"), "features", List.of("USER", "ACCOUNT_SETTINGS", "PROJECT")), Map.class));
		// Creation does not return the id, so the package is looked up by its unique name.
		String id = (String) find("/api/package", "accountPackageDatas", admin, name).get("id");
		List<Map<String, Object>> roles = call(HttpMethod.GET, "/api/package/" + id + "/available-user-roles", admin, null, List.class).getBody();
		Object roleId = roles.stream().filter(role -> name.equals(role.get("name"))).findFirst().orElseThrow().get("id");
		body(200, call(HttpMethod.PUT, "/api/package/" + id + "/user-roles", admin, Map.of("userRoleIdsToAdd", List.of(roleId)), Map.class));
		// The range is added last and prices registrations at 10 a month per user, for 1 to 50
		// users.
		body(201, call(HttpMethod.POST, "/api/package/" + id + "/price-range", admin,
				map("monthlyPrice", "10", "minUsersNumber", 1, "maxUsersNumber", 50), Map.class));
		// Read back, so the map holds the role, the range and the derived prices such as
		// annualPrice.
		return call(HttpMethod.GET, "/api/package/" + id, admin, null);
	}

	/**
	 * Builds an active on-premise package (1-50 users, 100 a year or 300 once per user).
	 */
	Map<String, Object> onPremisePackage(String admin) {
		String name = unique("opkg");
		// No annual discount and no default role are set for an on-premise package.
		body(201, call(HttpMethod.POST, "/api/on-premise/package", admin, map("name", name, "trialDays", "15", "topicsNumber", 100,
				"projectsNumber", 5, "attachmentLimitMb", 50, "status", true, "description", "test",
				"topicCategories", List.of("TEST_CASE"), "features", List.of("USER", "ACCOUNT_SETTINGS")), Map.class));
		String id = (String) find("/api/on-premise/package", "accountPackageDatas", admin, name).get("id");
		// Prices 100 per user a year, or 300 per user once.
		body(201, call(HttpMethod.POST, "/api/on-premise/package/" + id + "/price-range", admin,
				map("annualPrice", "100", "perpetualPrice", "300", "minUsersNumber", 1, "maxUsersNumber", 50), Map.class));
		return call(HttpMethod.GET, "/api/on-premise/package/" + id, admin, null);
	}

	/**
	 * Gives the account, as the super admin does, a workflow status, a custom field, a topic type,
	 * a screen, a project menu and a dashboard.
	 */
	void furnish(String admin, String account) {
		// Takes the first avatar offered. get(0) throws if the list is empty.
		Object statusAvatar = ((Map<?, ?>) call(HttpMethod.GET, "/api/avatar/STATUS_FIELD", admin, null, List.class).getBody().get(0)).get("avatarKey");
		Object typeAvatar = ((Map<?, ?>) call(HttpMethod.GET, "/api/avatar/TOPIC_TYPE", admin, null, List.class).getBody().get(0)).get("avatarKey");
		List<Map<String, String>> titles = List.of(Map.of("title", "Note", "language", "EN"));
		// Each entity is created by its own call and must answer 201. The status and the field
		// share the same titles.
		body(201, call(HttpMethod.POST, "/api/topic-field-status", admin, map("accountName", account, "color", "#ff0000", "avatarKey", statusAvatar, "titles", titles), Map.class));
		body(201, call(HttpMethod.POST, "/api/topic-field", admin, map("accountName", account, "isRequired", false, "topicFieldTypeName", "URL_FIELD", "titles", titles), Map.class));
		body(201, call(HttpMethod.POST, "/api/topic-type", admin, map("accountName", account, "name", "Story", "category", "TEST_CASE", "avatarKey", typeAvatar), Map.class));
		body(201, call(HttpMethod.POST, "/api/topic-screen", admin, map("accountName", account, "name", "Main"), Map.class));
		body(201, call(HttpMethod.POST, "/api/project-menu-schema", admin, map("accountName", account, "name", "Menu", "isDefault", true), Map.class));
		body(201, call(HttpMethod.POST, "/api/dashboard/account/" + account, admin, map("name", "Board"), Map.class));
	}

	/**
	 * Registers a SaaS account on the package through POST /api/register, waits until it is
	 * ready and sets the owner's password from the mailed link; returns {account, email}.
	 */
	String[] registerSaas(Object webTag) throws Exception {
		String account = unique("acc");
		// The mail domain contains the new account name, so the address is fresh and its first
		// mail is the password link.
		String email = unique("owner") + "@" + account + ".test";
		// Unlike the register helpers in the tests, this one requires 201.
		Map<String, Object> created = body(201, rest.postForEntity("/api/register", map("accountName", account, "email", email,
				"billingCycle", "MONTHLY", "usersNumber", 5, "language", "EN", "packageWebTag", webTag), Map.class));
		assertEquals("READY", awaitRegistration("/api/register/status", (String) created.get("registrationToken")));
		// The mailed link ends in the create-password token, which the next call exchanges for
		// PASSWORD.
		String token = tokenAfter(mail(email, 1), "/auth/create-password/");
		body(201, rest.postForEntity("/api/password", Map.of("token", token, "password", PASSWORD), Map.class));
		return new String[] { account, email };
	}

	/**
	 * Polls a registration status (header account-token) while it is ON_GOING.
	 */
	String awaitRegistration(String path, String token) throws InterruptedException {
		// The token goes in the account-token header, not in the URL. There are at most 100 polls
		// 200 ms apart, about 20 seconds. The last status is returned even if it is still
		// ON_GOING, so callers assert on the value.
		HttpHeaders headers = new HttpHeaders();
		headers.set("account-token", token);
		Map<?, ?> status = null;
		for (int i = 0; i < 100; i++) {
			status = rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
			if (!"ON_GOING".equals(status.get("registrationStatus"))) {
				break;
			}
			Thread.sleep(200);
		}
		return (String) status.get("registrationStatus");
	}

	/**
	 * The text of the n-th mail (from 1) the SMTP test server received for this address; waits
	 * for it.
	 */
	static String mail(String email, int n) throws InterruptedException {
		// Same 100 × 200 ms wait. Mail n sits at index n - 1 of what the server has received.
		for (int i = 0; i < 100; i++) {
			MimeMessage[] mails = TestServers.smtp.getReceivedMessagesForDomain(email);
			if (mails.length >= n) {
				// Undoes quoted-printable soft line breaks and the encoded equals sign, so a link
				// split over several lines becomes whole again.
				return GreenMailUtil.getBody(mails[n - 1]).replace("=\r\n", "").replace("=3D", "=");
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no mail " + n + " for " + email);
	}

	static String tokenAfter(String text, String marker) {
		// The marker is quoted, so its slashes match literally. The token is the run of word
		// characters, hyphens and dots after it, ending at the first other character, such as a
		// quote. Only the first occurrence is used.
		Matcher matcher = Pattern.compile(Pattern.quote(marker) + "([\\w\\-.]+)").matcher(text);
		if (!matcher.find()) {
			throw new AssertionError("no " + marker + " in " + text);
		}
		return matcher.group(1);
	}
}
