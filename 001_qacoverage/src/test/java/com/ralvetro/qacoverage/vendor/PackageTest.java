/*
 * Checks package administration by the super admin against the public catalogue. Packages built
 * through VendorTestBase must appear in the unauthenticated list, the webTag lookup and the check
 * endpoint. Rule violations must come back with a given HTTP status and statusMessage, which
 * body() verifies. The SaaS and on-premise variants live under /api/package and
 * /api/on-premise/package with the same layout. Every package gets a unique name, so tests can
 * share one server while the catalogue holds packages from other tests.
 */
package com.ralvetro.qacoverage.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * C4: the public package catalogue; C5: SaaS packages; C6: on-premise packages.
 */
class PackageTest extends VendorTestBase {

	/**
	 * Public list, so no token is sent. /all is appended to the path, so pass the base path of
	 * either package kind.
	 */
	private List<Map<String, Object>> catalogue(String path) {
		return rest.getForObject(path + "/all", List.class);
	}

	@Test
	void superAdminBuildsPackagesThatThePublicCatalogueShows() {
		String admin = adminToken();
		Map<String, Object> saas = saasPackage(admin);
		Map<String, Object> onPremise = onPremisePackage(admin);
		// Compared as sets, because the order of the returned categories is not fixed by the
		// request.
		assertEquals(Set.of("TEST_CASE", "REQUIREMENT"), Set.copyOf((List<?>) saas.get("topicCategories")));
		// The 1-50 range costs 10 a month. 10 × 12 = 120, and less the package's 10 % annual
		// discount that gives 108.00.
		assertEquals("108.00", ((List<Map>) saas.get("priceRanges")).get(0).get("annualPrice"));
		assertTrue(catalogue("/api/package").stream().anyMatch(p -> saas.get("webTag").equals(p.get("webTag"))));
		assertTrue(catalogue("/api/on-premise/package").stream().anyMatch(p -> onPremise.get("webTag").equals(p.get("webTag"))));
		assertEquals(saas.get("name"), rest.getForObject("/api/package/webTag/" + saas.get("webTag"), Map.class).get("name"));
		assertEquals(onPremise.get("name"), rest.getForObject("/api/on-premise/package/webTag/" + onPremise.get("webTag"), Map.class).get("name"));
		// check answers 200 for an existing active package. The rules test below sees 404 once the
		// package is deleted.
		assertEquals(200, rest.getForEntity("/api/package/check/" + saas.get("webTag"), Map.class).getStatusCodeValue());
		assertEquals(200, rest.getForEntity("/api/on-premise/package/check/" + onPremise.get("webTag"), Map.class).getStatusCodeValue());
	}

	@Test
	void packageRulesAndErrors() {
		String admin = adminToken();
		Map<String, Object> saas = saasPackage(admin);
		String id = (String) saas.get("id");
		// A mutable map is needed, because the next requests reuse it with a new name and new
		// features.
		Map<String, Object> same = map("name", saas.get("name"), "trialDays", "30", "topicsNumber", 1, "projectsNumber", 1,
				"attachmentLimitMb", 1, "annualDiscount", 0, "status", true, "topicCategories", List.of("TEST_CASE"), "features", List.of("USER"));
		// Same name as the package just built. The server answers 401 for this rule.
		assertEquals("PACKAGE_NAME_ALREADY_USED", body(401, call(HttpMethod.POST, "/api/package", admin, same, Map.class)).get("statusMessage"));
		same.put("name", unique("pkg"));
		same.put("features", List.of("NO_SUCH_FEATURE"));
		assertEquals("FEATURE_NOT_FOUND", body(404, call(HttpMethod.POST, "/api/package", admin, same, Map.class)).get("statusMessage"));
		// The PATCH carries only the id and the field to change. A discount of 150 percent is
		// refused.
		assertEquals("INVALID_ANNUAL_DISCOUNT", body(401, call(HttpMethod.PATCH, "/api/package", admin, Map.of("id", id, "annualDiscount", 150), Map.class)).get("statusMessage"));
		// The admin list needs a token, unlike the /all catalogue.
		assertEquals(401, call(HttpMethod.GET, "/api/package?page=1&limit=5", null, null, Map.class).getStatusCodeValue());

		// Price ranges may not overlap, and an active package keeps at least one.
		assertEquals("OVERLAPPING_PRICE_RANGES", body(400, call(HttpMethod.POST, "/api/package/" + id + "/price-range", admin,
				map("monthlyPrice", "8", "minUsersNumber", 40, "maxUsersNumber", 60), Map.class)).get("statusMessage"));
		// The package holds exactly one range, the 1-50 one from saasPackage. The 40-60 range
		// above overlapped it on users 40-50 and was not added.
		String rangeId = (String) ((List<Map>) saas.get("priceRanges")).get(0).get("id");
		// Deleting this range would leave the active package with none.
		assertEquals("CANNOT_DELETE_ALL_PRICE_RANGES", body(401, call(HttpMethod.DELETE, "/api/package/" + id + "/price-range?ids=" + rangeId, admin, null, Map.class)).get("statusMessage"));

		// A role may join a package only if the package's features cover its privileges.
		String roleName = unique("role");
		// The test expects that no feature among USER, ACCOUNT_SETTINGS and PROJECT covers
		// MANAGE_INTEGRATION, so adding this role must fail.
		body(201, call(HttpMethod.POST, "/api/user-role", admin, map("name", roleName, "accountName", "qacoverage",
				"privileges", List.of(Map.of("name", "MANAGE_INTEGRATION"))), Map.class));
		// find searches with the role's name and keeps only the exact match.
		Object roleId = find("/api/user-role/account/qacoverage", "roles", admin, roleName).get("id");
		assertEquals("ACCOUNT_PACKAGE_FEATURES_DOES_NOT_CONTAIN_ROLE_PRIVILEGES", body(400, call(HttpMethod.PUT, "/api/package/" + id + "/user-roles", admin,
				Map.of("userRoleIdsToAdd", List.of(roleId)), Map.class)).get("statusMessage"));
		// A role already in the package is refused, and the package keeps it once.
		Object packageRoleId = find("/api/user-role/account/qacoverage", "roles", admin, (String) saas.get("name")).get("id");
		// saasPackage named the package's default role after the package, which is how it is found
		// here. Adding it a second time is rejected.
		assertEquals("ACCOUNT_PACKAGE_USER_ROLE_ALREADY_ADDED", body(400, call(HttpMethod.PUT, "/api/package/" + id + "/user-roles", admin,
				Map.of("userRoleIdsToAdd", List.of(packageRoleId)), Map.class)).get("statusMessage"));
		// total counts the roles in the package. It is still 1, so the refused add left no
		// duplicate.
		assertEquals(1, call(HttpMethod.GET, "/api/package/" + id + "/user-roles?page=1&limit=10", admin, null).get("total"));

		// Moving after "first" puts the package at the head of the ordering, read back as order 1.
		body(200, call(HttpMethod.PATCH, "/api/package/move/" + id, admin, Map.of("after", "first"), Map.class));
		assertEquals(1, call(HttpMethod.GET, "/api/package/" + id, admin, null).get("order"));

		// A deactivated package leaves the catalogue; a deleted one is gone.
		body(200, call(HttpMethod.PATCH, "/api/package", admin, Map.of("id", id, "status", false), Map.class));
		// Deactivation alone removes the package from the public list. The package still exists
		// until the DELETE below.
		assertFalse(catalogue("/api/package").stream().anyMatch(p -> id.equals(p.get("id"))));
		body(200, call(HttpMethod.DELETE, "/api/package/" + id, admin, null, Map.class));
		// After deletion the check endpoint answers 404 for the old webTag.
		assertEquals(404, rest.getForEntity("/api/package/check/" + saas.get("webTag"), Map.class).getStatusCodeValue());
	}

	@Test
	void onPremisePackageRulesAndErrors() {
		String admin = adminToken();
		Map<String, Object> onPremise = onPremisePackage(admin);
		String id = (String) onPremise.get("id");
		// The existing range is 1-50 and this one is 50-80. They share only user 50, and that
		// already counts as an overlap, so range bounds are inclusive.
		assertEquals("OVERLAPPING_PRICE_RANGES", body(400, call(HttpMethod.POST, "/api/on-premise/package/" + id + "/price-range", admin,
				map("annualPrice", "90", "perpetualPrice", "250", "minUsersNumber", 50, "maxUsersNumber", 80), Map.class)).get("statusMessage"));
		// Reuses the name of the package just built, which the on-premise endpoint also refuses
		// with 401.
		assertEquals("PACKAGE_NAME_ALREADY_USED", body(401, call(HttpMethod.POST, "/api/on-premise/package", admin, map("name", onPremise.get("name"),
				"trialDays", "1", "topicsNumber", 1, "projectsNumber", 1, "attachmentLimitMb", 1, "status", true,
				"topicCategories", List.of("TEST_CASE"), "features", List.of("USER")), Map.class)).get("statusMessage"));
		body(200, call(HttpMethod.DELETE, "/api/on-premise/package/" + id, admin, null, Map.class));
		// Once the package is deleted, the webTag lookup returns 404.
		assertEquals(404, rest.getForEntity("/api/on-premise/package/webTag/" + onPremise.get("webTag"), Map.class).getStatusCodeValue());
	}
}
