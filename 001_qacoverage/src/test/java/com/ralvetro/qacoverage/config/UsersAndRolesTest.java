/*
 * Tests users and roles through the REST API: inviting users by email, editing and deleting them,
 * the rules that protect the super administrator, and account and project roles with their
 * privileges. Account roles and project roles share one creation helper, because both endpoints
 * take the same body. The invitation test reads the test SMTP server to confirm that a
 * create-password link was mailed.
 */
package com.ralvetro.qacoverage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.ralvetro.qacoverage.TestServers;

/**
 * E1 users and invitations, E2 account roles, E3 project roles.
 */
@SuppressWarnings("unchecked")
class UsersAndRolesTest extends ConfigTestBase {

	/**
	 * Wraps each privilege name as a {name: ...} object and posts the role to the given endpoint,
	 * either user-role or user-project-role. The body of the 201 answer is not read. Instead, the
	 * id is found by listing all of the account's roles and matching the name.
	 */
	private String role(String path, String name, String... privileges) {
		List<Map<String, String>> list = List.of(privileges).stream().map(p -> Map.of("name", p)).toList();
		expect(201, null, send(POST, "/api/" + path, Map.of("name", name, "accountName", ACCOUNT, "privileges", list)));
		return findId("/api/" + path + "/account/" + ACCOUNT + "/all", named(name));
	}

	/**
	 * Invites one email as an INACTIVE user with English as the language and gives it the role.
	 * The usernames field is a list, but every test sends a single address.
	 */
	private static Map<String, Object> invitation(String email, String roleId) {
		return Map.of("accountName", ACCOUNT, "language", "EN", "status", "INACTIVE", "usernames", List.of(email), "userRoleId", roleId);
	}

	@Test
	void invitedUserGetsCreatePasswordMailAndCanBeEditedAndDeleted() throws Exception {
		String roleId = role("user-role", unique("Tester"), "VIEW_USERS");
		String email = unique("invitee") + "@example.com";
		Object invited = send(POST, "/api/users", invitation(email, roleId)).getBody();
		// The invite answers with a list of the created users, and the only invitee is the first
		// entry.
		String id = (String) ((List<Map<String, Object>>) invited).get(0).get("id");
		MimeMessage[] mails = new MimeMessage[0];
		// Polls the SMTP server up to 50 times with a 200 ms pause after each poll, about 10
		// seconds in all. It stops as soon as a message for the address arrives. If none arrives,
		// mails[0] throws and the test fails.
		for (int i = 0; i < 50 && mails.length == 0; i++, Thread.sleep(200)) {
			mails = TestServers.smtp.getReceivedMessagesForDomain(email);
		}
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("/auth/create-password/"));
		// The search by email must return the invited user's id.
		assertNotNull(findId("/api/users/account/" + ACCOUNT + "?page=1&limit=10&search=" + email, item -> id.equals(item.get("id"))));
		expect(200, "USER_UPDATED", send(PATCH, "/api/users", Map.of("id", id, "fullName", "Renamed Invitee")));
		assertEquals("Renamed Invitee", ((Map<String, Object>) send(GET, "/api/users/" + id, null).getBody()).get("fullName"));
		expect(200, "USER_DELETED", send(DELETE, "/api/users?ids=" + id, null));
	}

	@Test
	void userRulesRefuseReusedEmailUnknownRoleAndTouchingTheSuperAdmin() {
		String roleId = role("user-role", unique("Tester"), "VIEW_USERS");
		String email = unique("twice") + "@example.com";
		expect(201, null, send(POST, "/api/users", invitation(email, roleId)));
		expect(400, "USED_USERNAME", send(POST, "/api/users", invitation(email, roleId)));
		// A well-formed id that names no role is refused as INVALID_USER_ROLE. A malformed string
		// fails earlier as INVALID_DATA.
		expect(400, "INVALID_USER_ROLE", send(POST, "/api/users", invitation(unique("x") + "@example.com", "00000000-0000-0000-0000-000000000000")));
		expect(400, "INVALID_DATA", send(POST, "/api/users", invitation(unique("x") + "@example.com", "not-a-uuid")));
		// A username must be an email address, so an edit to a plain word is refused.
		expect(400, "INVALID_USERNAME", send(PATCH, "/api/users", Map.of("id", userId(email), "username", "no-mail")));
		// The signed-in user is the super administrator. Its role cannot be changed, and it cannot
		// be deleted, a refusal that comes as 404.
		Object adminId = ((Map<String, Object>) send(GET, "/api/user/info", null).getBody()).get("id");
		expect(401, "ADMIN_ROLE_CANNOT_BE_UPDATED", send(PATCH, "/api/users", Map.of("id", adminId, "userRoleId", roleId)));
		expect(404, "ADMIN_USER_CANNOT_BE_DELETED", send(DELETE, "/api/users?ids=" + adminId, null));
		expect(200, "USER_DELETED", send(DELETE, "/api/users?ids=" + userId(email), null));
		expect(200, "USER_ROLE_DELETED", send(DELETE, "/api/user-role?ids=" + roleId, null));
	}

	/**
	 * Takes the first user that the email search returns, which works because each test uses a
	 * unique address.
	 */
	private String userId(String email) {
		return findId("/api/users/account/" + ACCOUNT + "?page=1&limit=10&search=" + email, item -> true);
	}

	@Test
	void accountRoleNamesAreUniqueAndPrivilegesMustExist() {
		String name = unique("Viewer");
		String id = role("user-role", name, "VIEW_USERS", "VIEW_ROLES");
		Map<String, Object> role = (Map<String, Object>) send(GET, "/api/user-role/" + id, null).getBody();
		// Both requested privileges are stored on the role.
		assertEquals(2, ((List<?>) role.get("privileges")).size());
		Map<String, Object> data = Map.of("name", name, "accountName", ACCOUNT, "privileges", List.of(Map.of("name", "VIEW_USERS")));
		expect(400, "USER_ROLE_NAME_USED", send(POST, "/api/user-role", data));
		expect(400, "INVALID_USER_ROLE_PRIVILEGES", send(POST, "/api/user-role",
				Map.of("name", unique("Bad"), "accountName", ACCOUNT, "privileges", List.of(Map.of("name", "VIEW_EVERYTHING")))));
		String other = role("user-role", unique("Other"), "VIEW_USERS");
		// The name check also applies when another role is updated to a used name.
		expect(400, "USER_ROLE_NAME_USED", send(PATCH, "/api/user-role", Map.of("id", other, "name", name, "accountName", ACCOUNT,
				"privileges", List.of(Map.of("name", "VIEW_USERS")))));
		// Keeping the role's own name is allowed, and the privilege list is replaced by
		// MANAGE_USERS.
		expect(200, "USER_ROLE_UPDATED", send(PATCH, "/api/user-role", Map.of("id", id, "name", name, "accountName", ACCOUNT,
				"privileges", List.of(Map.of("name", "MANAGE_USERS")))));
		expect(200, "USER_ROLE_DELETED", send(DELETE, "/api/user-role?ids=" + id + "," + other, null));
		expect(404, "USER_ROLE_NOT_FOUND", send(GET, "/api/user-role/" + id, null));
	}

	@Test
	void projectRolesAreFoundByPrivilegeAndFolderPrivilegeNeedsItsManagePrivilege() {
		String name = unique("Runner");
		String id = role("user-project-role", name, "VIEW_TEST_RUN", "MANAGE_TEST_RUN", "MANAGE_FOLDER_TEST_RUN");
		// the search text matches role names or privilege names
		assertNotNull(findId("/api/user-project-role/account/" + ACCOUNT + "?page=1&limit=100&search=MANAGE_FOLDER_TEST_RUN", named(name)));
		// A privilege that the role lacks does not match it in the search.
		assertNull(findId("/api/user-project-role/account/" + ACCOUNT + "?page=1&limit=100&search=SHARE_TEST_RUN_REPORT", named(name)));
		// A folder privilege on its own is refused. The role created above was accepted because it
		// carried VIEW_TEST_RUN and MANAGE_TEST_RUN beside its folder privilege.
		expect(400, "VIEW_TOPIC_SHOULD_BE_SELECTED_WITH_MANAGE_FOLDER", send(POST, "/api/user-project-role", Map.of("name",
				unique("Folder"), "accountName", ACCOUNT, "privileges", List.of(Map.of("name", "MANAGE_FOLDER_BACKLOG")))));
		// MANAGE_USERS is an account privilege, so project roles refuse it.
		expect(400, "INVALID_USER_PROJECT_ROLE_PRIVILEGES", send(POST, "/api/user-project-role", Map.of("name",
				unique("Bad"), "accountName", ACCOUNT, "privileges", List.of(Map.of("name", "MANAGE_USERS")))));
		expect(400, "USER_PROJECT_ROLE_NAME_USED", send(POST, "/api/user-project-role", Map.of("name", name,
				"accountName", ACCOUNT, "privileges", List.of(Map.of("name", "VIEW_TEST_RUN")))));
		expect(200, "USER_PROJECT_ROLE_DELETED", send(DELETE, "/api/user-project-role?ids=" + id, null));
	}
}
