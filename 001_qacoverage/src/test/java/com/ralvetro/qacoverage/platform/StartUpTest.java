/*
 * Checks what the server sets up at start: the licence status endpoint when no key file is
 * present, the seed data written by DataBaseContentUpdater, and the avatar catalogue served from
 * that seed. The seeding test reads the updater's private alreadySetup flag by reflection, clears
 * it and fires ContextRefreshedEvent by hand. It then compares row counts per seeded table to show
 * that a second run inserts nothing.
 */
package com.ralvetro.qacoverage.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.MailTemplateTypes;
import com.ralvetro.qacoverage.persistence.enums.UserAccountPrivileges;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.DataBaseContentUpdater;
import com.ralvetro.qacoverage.rest.util.LicenseUtils;

/**
 * A2, A4, E4: licence status without a key, the start-up seeding, the avatar catalogue.
 */
class StartUpTest extends SaasTestBase {

	/**
	 * The tables counted before and after the second seeding run. A table the seeding writes but
	 * that is not listed here is not checked for duplicates.
	 */
	private static final String[] SEEDED_TABLES = { "qacoverage_account", "qacoverage_account_feature", "qacoverage_user",
			"qacoverage_user_role", "qacoverage_user_account_privilege", "qacoverage_user_project_privileges", "qacoverage_language",
			"qacoverage_theme", "qacoverage_feature", "qacoverage_topic_category", "qacoverage_mail_template", "qacoverage_avatar",
			"qacoverage_system_parameter", "qacoverage_test_result_status", "qacoverage_topic_link_type", "oauth_client_details" };

	@Autowired
	ApplicationLicenseConfiguration licenseConfig;
	@Autowired
	DataBaseContentUpdater updater;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	ApplicationContext context;

	@Test
	void licenceStatusSaysNoKeyAndGivesTheMachineId() {
		// the test base set a valid SaaS state on the bean, but without a key file the code reports "000"
		assertEquals(Map.of("licenseStatus", "000", "licenseMachineId", licenseConfig.getMachineId(), "supportTeamContact",
				"support@qacoverage.local"), rest.getForObject("/api/server/license/status", Map.class));
		// The reported machine id must also pass LicenseUtils' own format check.
		assertTrue(LicenseUtils.isValidLicenseMachineId(licenseConfig.getMachineId()));
		// The bean still holds the SAAS licence type although the endpoint reports no key.
		assertEquals("SAAS", licenseConfig.getLicenseType());
	}

	@Test
	void seedingRanToItsEndAndASecondRunAddsNothing() throws Exception {
		// alreadySetup is private, so it is read and later reset through reflection.
		Field done = DataBaseContentUpdater.class.getDeclaredField("alreadySetup");
		done.setAccessible(true);
		assertTrue(done.getBoolean(updater));
		// Exactly one ROLE_ADMIN user exists in the seeded account, stored as account name, "@",
		// admin name, the same form the token endpoint takes.
		assertEquals(List.of("qacoverage@" + ADMIN), jdbcTemplate.queryForList("SELECT u.username FROM qacoverage_user u JOIN qacoverage_account a"
				+ " ON a.id = u.fk_account_id JOIN qacoverage_user_role r ON r.id = u.fk_user_role_id WHERE a.name = ? AND r.name = ?",
				String.class, "qacoverage", "ROLE_ADMIN"));
		// The seeded account gets one feature row for every Features value.
		assertEquals(Features.values().length, count("SELECT COUNT(*) FROM qacoverage_account_feature f JOIN qacoverage_account a"
				+ " ON a.id = f.account_id WHERE a.name = ?", "qacoverage"));
		assertEquals(UserAccountPrivileges.values().length + 1, count("SELECT COUNT(*) FROM qacoverage_user_account_privilege"));
		// COUNT DISTINCT type means each mail template type and each avatar type appears at least
		// once, whatever the number of rows per type.
		assertEquals(MailTemplateTypes.values().length, count("SELECT COUNT(DISTINCT type) FROM qacoverage_mail_template"));
		assertEquals(AvatarTypes.values().length, count("SELECT COUNT(DISTINCT type) FROM qacoverage_avatar"));
		// The OAuth client row must list exactly these grant types, as one comma-joined string in
		// this order.
		assertEquals(1, count("SELECT COUNT(*) FROM oauth_client_details WHERE client_id = ? AND authorized_grant_types = ?",
				"qacoverage-client", "refresh_token,password"));

		Map<String, Integer> before = counts();
		done.setBoolean(updater, false);
		// Calls the same listener method the context refresh reaches at start-up. With the flag
		// cleared it runs the whole seeding again.
		updater.onApplicationEvent(new ContextRefreshedEvent(context));
		assertTrue(done.getBoolean(updater));
		// Equal counts for every listed table mean the rerun found the existing rows and added
		// none.
		assertEquals(before, counts());
	}

	@Test
	void avatarCatalogueListsTheSeededAvatars() {
		String token = adminToken();
		assertTrue(call(HttpMethod.GET, "/api/avatar/user", token, null, List.class).getBody().contains(Map.of("avatarKey", "DEFAULT_USER",
				"avatarPath", "http://" + TestServers.HOST + ":8021/qacoverage/universal-avatars/USER/default_user.png")));
		List<Map<String, String>> statuses = call(HttpMethod.GET, "/api/avatar/EXECUTION_STATUS", token, null, List.class).getBody();
		assertTrue(statuses.stream().map(avatar -> avatar.get("avatarKey")).toList()
				.containsAll(List.of("DEFAULT_PASS", "DEFAULT_FAIL", "DEFAULT_BLOCKED", "DEFAULT_NOT_RUN")));
		// An avatar type that does not exist gives INVALID_TYPE.
		assertEquals(Map.of("statusMessage", "INVALID_TYPE"), call(HttpMethod.GET, "/api/avatar/nothing", token, null, Map.class).getBody());
	}

	/**
	 * A COUNT query always yields one row, so queryForObject never finds an empty result here.
	 */
	private int count(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	private Map<String, Integer> counts() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String table : SEEDED_TABLES) {
			// Table names cannot be bound as parameters, so they are joined into the SQL. They
			// come only from the constant array.
			counts.put(table, count("SELECT COUNT(*) FROM " + table));
		}
		return counts;
	}
}
