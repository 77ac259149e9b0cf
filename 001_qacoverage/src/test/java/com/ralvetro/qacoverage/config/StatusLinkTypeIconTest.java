/*
 * Tests test-result statuses, link types, and the icons of workflow statuses, result statuses and
 * link types. Statuses and link types are made through the API with unique titles, and result
 * statuses with random weights, so repeated runs on one account do not clash. The icon test
 * uploads a fixed byte array as multipart form data and follows the returned avatar path with a
 * plain GET, comparing the bytes. It then checks the icon lists, an icon in use by a status, a
 * refused extension and deletion.
 */
package com.ralvetro.qacoverage.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * F8 test result statuses, F9 link types, F10 their icons and those of workflow statuses on the FTP store.
 */
@SuppressWarnings("unchecked")
class StatusLinkTypeIconTest extends ConfigTestBase {

	private static final String RESULTS = "/api/test-result-status";
	private static final String LINKS = "/api/topic-link-type";
	/**
	 * Sent as every icon's content; the test expects exactly these bytes back from the avatar
	 * path.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };

	private static Map<String, Object> result(String title, int weight) {
		// Only the title and weight vary between calls; the other fields are fixed.
		return Map.of("titles", titles(title), "accountName", ACCOUNT, "avatarKey", "FIELD_STATUS_2", "color", "#123456",
				"weight", weight, "isActive", true, "isExecuted", true);
	}

	private String resultStatus(String title) {
		// A random weight from 1000 up to 999999, since a weight already used in the account is
		// refused.
		expect(201, "TEST_RESULT_STATUS_ADDED", send(POST, RESULTS, result(title, ThreadLocalRandom.current().nextInt(1000, 1000000))));
		return findId(RESULTS + "/account/" + ACCOUNT + "/all", titled(title));
	}

	private static Map<String, Object> link(String title, String... categories) {
		// One English title, with a reverse title made by appending " by".
		Map<String, Object> data = new HashMap<>(Map.of("titles", List.of(Map.of("title", title, "reverseTitle", title + " by",
				"language", "EN")), "accountName", ACCOUNT, "avatarKey", "DEFAULT_1", "color", "#654321", "isActive", true,
				"linkType", "QACOVERAGE_LINK"));
		// An empty varargs list gives an empty category list, which is the INVALID_DATA case
		// below.
		data.put("topicCategories", List.of(categories));
		return data;
	}

	private List<Map<String, Object>> all(String url) {
		// Assumes the all endpoint answers a bare list in display order, which the move and delete
		// checks depend on.
		return (List<Map<String, Object>>) send(GET, url + "/account/" + ACCOUNT + "/all", null).getBody();
	}

	private ResponseEntity<Object> upload(String url, String fileName) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// The override names the part, so fileName decides the extension check.
		form.add("file", new ByteArrayResource(PNG) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		return send(POST, url, form);
	}

	@Test
	void testResultStatusIsAddedTranslatedMovedAndDeleted() {
		String title = unique("Flaky");
		String id = resultStatus(title);
		expect(200, "TEST_RESULT_STATUS_UPDATED", send(PATCH, RESULTS, Map.of("id", id, "color", "#abcdef")));
		expect(200, null, send(PUT, RESULTS + "/" + id + "/translate-title", Map.of("title", title + " FR", "language", "FR")));
		assertEquals(title + " FR", ((Map<String, Object>) send(GET, RESULTS + "/" + id + "/translate-title/FR", null).getBody()).get("title"));
		// Moving after "first" puts the status at the top, checked by its being first in the list.
		expect(200, null, send(PATCH, RESULTS + "/move/" + id, Map.of("after", "first")));
		assertEquals(id, all(RESULTS).get(0).get("id"));
		expect(200, "TEST_RESULT_STATUS_DELETED", send(DELETE, RESULTS + "?ids=" + id, null));
	}

	@Test
	void testResultStatusRulesKeepWeightsUniqueAndDefaultsFixed() {
		String title = unique("Skipped");
		int weight = ThreadLocalRandom.current().nextInt(1000, 1000000);
		expect(201, null, send(POST, RESULTS, result(title, weight)));
		// A second status with the same weight is refused.
		expect(401, "TEST_RESUT_STATUS_WEIGHT_ALREADY_DEFINED", send(POST, RESULTS, result(unique("Other"), weight)));
		String second = resultStatus(unique("Second"));
		String first = findId(RESULTS + "/account/" + ACCOUNT + "/all", titled(title));
		// The order is read before the delete so the shift can be measured.
		List<Object> before = all(RESULTS).stream().map(s -> s.get("id")).toList();
		expect(200, "TEST_RESULT_STATUS_DELETED", send(DELETE, RESULTS + "?ids=" + first, null));
		List<Map<String, Object>> after = all(RESULTS);
		// The first status lies before the second in the list, so deleting it moves the second up
		// one place; for example, index 7 becomes 6.
		assertEquals(before.indexOf(second) - 1, after.stream().map(s -> s.get("id")).toList().indexOf(second));
		// PASS is a default status, found by its English title; it may be neither edited nor
		// deleted.
		String pass = findId(RESULTS + "/account/" + ACCOUNT + "/all", titled("PASS"));
		expect(401, "CANNOT_EDIT_DEFAULT_TEST_RESULT_STATUS", send(PATCH, RESULTS, Map.of("id", pass, "color", "#000000")));
		expect(401, "CANNOT_DELETE_DEFAULT_TEST_RESULT_STATUS", send(DELETE, RESULTS + "?ids=" + pass, null));
		// Cleans up the second status; the first was deleted above.
		expect(200, null, send(DELETE, RESULTS + "?ids=" + second, null));
	}

	@Test
	void linkTypeJoinsCategoriesButNotTestRunsAndDefaultsStay() {
		String title = unique("Verifies");
		expect(201, "TOPIC_LINK_TYPE_ADDED", send(POST, LINKS, link(title, "TEST_CASE", "REQUIREMENT")));
		Map<String, Object> created = find(LINKS + "/account/" + ACCOUNT + "/all", titled(title));
		// The categories come back in the order they were given.
		assertEquals(List.of("TEST_CASE", "REQUIREMENT"), created.get("topicCategories"));
		// TEST_RUN is refused as a link category.
		expect(400, "UNSUPPORTED_TOPIC_CATEGORY", send(POST, LINKS, link(unique("Runs"), "TEST_RUN")));
		expect(400, "INVALID_DATA", send(POST, LINKS, link(unique("Nothing"))));
		Map<String, Object> wrongAvatar = link(unique("Odd"), "BACKLOG");
		// A link type with a workflow-status avatar key is refused as INVALID_AVATAR.
		wrongAvatar.put("avatarKey", "FIELD_STATUS_2");
		expect(400, "INVALID_AVATAR", send(POST, LINKS, wrongAvatar));
		// get() throws if the account has no default link type.
		String defaultId = (String) all(LINKS).stream().filter(l -> Boolean.TRUE.equals(l.get("isDefault"))).findFirst().get().get("id");
		expect(401, "CANNOT_DELETE_DEFAULT_TOPIC_LINK_TYPE", send(DELETE, LINKS + "?ids=" + defaultId, null));
		expect(200, "TOPIC_LINK_TYPE_DELETED", send(DELETE, LINKS + "?ids=" + created.get("id"), null));
	}

	@Test
	void iconsAreStoredOnTheFtpServerAndServedOverHttp() {
		String statusId = status(unique("Iconic"));
		Map<String, Object> icon = (Map<String, Object>) upload("/api/media/topic-field-status/" + statusId, "icon.png").getBody();
		String path = (String) icon.get("avatarPath");
		// The avatar path is absolute, so the plain RestTemplate fetches it directly.
		assertArrayEquals(PNG, rest.getRestTemplate().getForObject(path, byte[].class));
		assertEquals(List.of(icon), send(GET, "/api/media/topic-field-status/" + statusId, null).getBody());
		// Setting the icon's mediaId on the status puts it in use, so the delete right after is
		// refused with ICON_USED.
		expect(200, null, send(PATCH, "/api/topic-field-status", Map.of("id", statusId, "mediaId", icon.get("mediaId"))));
		expect(401, "ICON_USED", send(DELETE, "/api/media/topic-field-status/" + statusId + "?ids=" + icon.get("mediaId"), null));
		// The same bytes under an .exe name are refused on the name alone.
		expect(400, "WRONG_FILE_EXTENSION", upload("/api/media/topic-field-status/" + statusId, "icon.exe"));

		String resultId = resultStatus(unique("Iconic"));
		Map<String, Object> resultIcon = (Map<String, Object>) upload("/api/media/test-result-status/" + resultId, "r.png").getBody();
		assertEquals(List.of(resultIcon), send(GET, "/api/media/test-result-status/" + resultId, null).getBody());
		// This icon is not assigned to the status, so deleting it succeeds.
		expect(200, "STATUS_ICON_DELETED", send(DELETE, "/api/media/test-result-status/" + resultId + "?ids=" + resultIcon.get("mediaId"), null));

		String title = unique("Iconic");
		// The answer is not checked; the lookup by title finds the new link type.
		send(POST, LINKS, link(title, "BACKLOG"));
		String linkId = findId(LINKS + "/account/" + ACCOUNT + "/all", titled(title));
		Map<String, Object> linkIcon = (Map<String, Object>) upload("/api/media/topic-link-type/" + linkId, "l.png").getBody();
		assertArrayEquals(PNG, rest.getRestTemplate().getForObject((String) linkIcon.get("avatarPath"), byte[].class));
		assertEquals(List.of(linkIcon), send(GET, "/api/media/topic-link-type/" + linkId, null).getBody());
	}
}
