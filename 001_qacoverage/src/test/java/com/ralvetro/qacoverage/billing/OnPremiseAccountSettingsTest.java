/*
 * Saves an on-premise account with its limits and one topic category set in stored form, then
 * reads them back through the account-settings endpoint as the seeded admin. The category is
 * looked up by a name encoded from its plain name and the original machine id. The endpoint must
 * answer with the plain name "TEST_CASE" and with limits that differ from the raw numbers written,
 * so it derives what it reports rather than echoing the stored values.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.OnPremiseTestBase;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;

/**
 * D1 on an on-premise installation: limits and categories are stored encoded, as activation stores them.
 */
class OnPremiseAccountSettingsTest extends OnPremiseTestBase {

	@Autowired
	private ApplicationContext context;

	@Test
	void settingsDecodeTheStoredLimitsAndCategories() throws Exception {
		Account account = Fixtures.account(context, "ON_PREMISE", "YEARLY", 0.0, 500.0, 0.0, 10, null);
		// The numbers set here (36, 17, 32) are not the ones asserted below (10, 5, 10), so
		// changing either side alone breaks the test.
		account.setMaxUsersNumber(36);
		account.setMaxTopicsNumber(17);
		account.setMaxProjectsNumber(32);
		account.addTopicCategories(context.getBean(TopicCategoryService.class).getTopicCategoryByName(
				LicenseValuesCryptor.sha1Encode("TEST_CASE", context.getBean(ApplicationLicenseConfiguration.class).getOriginalMachineId())));
		// The save must come before the calls, since both endpoints find the account by its name.
		context.getBean(AccountService.class).save(account);
		String token = adminToken();

		Map settings = call(HttpMethod.GET, "/api/account-settings/" + account.getName(), token, null, Map.class).getBody();
		assertEquals(10, settings.get("maxUsersNumber"));
		assertEquals(5, settings.get("maxTopicsNumber"));
		assertEquals(10, settings.get("maxProjectsNumber"));
		assertEquals(List.of("TEST_CASE"), settings.get("topicCategories"));
		assertEquals(1, call(HttpMethod.GET, "/api/account-settings/check-expiration/" + account.getName(), token, null, Map.class).getBody()
				.get("accountStatus"));
	}
}
