/*
 * Checks projects on the shared fixture of ProjectsTestBase: create, read, edit and delete; the
 * default folder each category gets; name, key and per-account limit rules; and icons and
 * rich-text pictures uploaded to a project. File checks look on disk under TestServers.FTP_ROOT,
 * in a folder built from the account id and project id. This ties the upload answers to the files
 * the server actually writes and removes.
 */
package com.ralvetro.qacoverage.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

import com.ralvetro.qacoverage.TestServers;

/**
 * G1 projects and G2 project icons and attachments.
 */
@SuppressWarnings("unchecked")
class ProjectsTest extends ProjectsTestBase {

	@Test
	void projectIsCreatedReadEditedAndDeleted() {
		String key = unique("P");
		String id = project(key);
		Map<String, Object> project = body(send(GET, "/api/project/" + id, null));
		assertEquals(key, project.get("name"));
		assertEquals(menuId, project.get("projectMenuSchemaId"));
		// The project offers the four categories the fixture's menu schema was given.
		assertEquals(4, ((List<?>) project.get("relatedTopicCategories")).size());
		expect(200, "PROJECT_UPDATED", send(PATCH, "/api/project", Map.of("id", id, "accountName", account, "name", key + " v2", "description", "d")));
		// The PATCH sent no key, so the project is still found by its original key under the
		// account.
		assertEquals("d", body(send(GET, "/api/project/" + key + "/account/" + account, null)).get("description"));
		expect(200, "PROJECT_DELETED", send(DELETE, "/api/project?ids=" + id, null));
		expect(404, "PROJECT_NOT_FOUND", send(GET, "/api/project/" + id, null));
	}

	@Test
	void projectDataFoldersAndLimitRules() {
		String key = unique("P");
		String id = project(key);
		// Every category gets a root folder whose first child is titled with the category's prefix
		// and 1, for example TC1 for TEST_CASE.
		for (String category : CATEGORIES) {
			Map<String, Object> tree = folders(id, category);
			String folder = ((List<String>) ((Map<String, Object>) tree.get("root")).get("children")).get(0);
			String prefix = Map.of("TEST_CASE", "TC", "REQUIREMENT", "RQ", "BACKLOG", "TK", "TEST_RUN", "TR").get(category);
			assertEquals(prefix + "1", ((Map<String, Object>) ((Map<String, Object>) tree.get(folder)).get("data")).get("title"));
		}
		// A project without a menu schema id is invalid data.
		expect(400, "INVALID_DATA", send(POST, "/api/project?withDefaultFolder=false", Map.of("accountName", account, "name", unique("N"), "key", unique("K"))));
		// A field id used as a menu schema id names no schema, so the answer is 404.
		expect(404, "PROJECT_MENU_SCHEMA_NOT_FOUND", send(POST, "/api/project?withDefaultFolder=false",
				Map.of("accountName", account, "name", unique("N"), "key", unique("K"), "projectMenuSchemaId", statusField)));
		// A name already taken in the account is refused even with a new key, and a taken key even
		// with a new name.
		expect(400, "USED_PROJECT_NAME", send(POST, "/api/project?withDefaultFolder=false", Map.of("accountName", account, "name", key, "key", unique("K"), "projectMenuSchemaId", menuId)));
		expect(400, "USED_PROJECT_KEY", send(POST, "/api/project?withDefaultFolder=false", Map.of("accountName", account, "name", unique("N"), "key", key, "projectMenuSchemaId", menuId)));
		String other = project(unique("P"));
		// Another project cannot be edited to take an existing key.
		expect(400, "USED_PROJECT_KEY", send(PATCH, "/api/project", Map.of("id", other, "accountName", account, "key", key)));
		// Editing a project to its own name and key is allowed, so the uniqueness check leaves the
		// project itself out.
		expect(200, "PROJECT_UPDATED", send(PATCH, "/api/project", Map.of("id", id, "accountName", account, "name", key, "key", key)));

		// an account allowing one project refuses the second
		String small = unique("qas");
		// A separate account allowing only one project, so the limit can be reached without
		// touching the fixture account.
		expect(201, "ACCOUNT_ADDED", send(POST, "/api/account", Map.of("name", small, "timezone", "UTC", "language", "EN", "maxProjectsNumber", 1,
				"maxUsersNumber", 1, "maxTopicsNumber", 0, "displayLastUsedProject", 5, "attachmentLimit", 1, "annualPrice", "0", "monthlyPrice", "0")));
		expect(201, null, send(POST, "/api/project-menu-schema", Map.of("accountName", small, "name", "Menu", "isDefault", true)));
		// The new account's only menu schema.
		String menu = idOf(send(GET, "/api/project-menu-schema/account/" + small + "/all", null).getBody(), null, null);
		Map<String, Object> data = Map.of("accountName", small, "name", "One", "key", "ONE", "projectMenuSchemaId", menu);
		expect(201, "PROJECT_ADDED", send(POST, "/api/project?withDefaultFolder=true", data));
		// The limit is answered 401, not 400 like the other rule failures.
		expect(401, "MAX_PROJECTS_NUMBER_REACHED", send(POST, "/api/project?withDefaultFolder=true", Map.of("accountName", small, "name", "Two", "key", "TWO", "projectMenuSchemaId", menu)));
		// Once the limit is reached, the check-max endpoint gives the same answer without trying a
		// creation.
		expect(401, "MAX_PROJECTS_NUMBER_REACHED", send(GET, "/api/project/check-max/account/" + small, null));
	}

	@Test
	void projectIconIsUploadedUsedAndDeleted() throws Exception {
		String id = project(unique("P"));
		Map<String, Object> icon = expect(200, null, send(POST, "/api/media/project/" + id, file("icon.png", png())));
		String media = (String) icon.get("mediaId");
		// Project icons are written under the account id and project id. The file is named after
		// its media id with the upload's extension.
		Path folder = TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + accountId + "/project/" + id);
		assertTrue(Files.exists(folder.resolve(media + ".png")));
		// The project's media list starts with the icon just uploaded.
		assertEquals(media, ((List<Map<String, Object>>) send(GET, "/api/media/project/" + id, null).getBody()).get(0).get("mediaId"));
		expect(200, "PROJECT_UPDATED", send(PATCH, "/api/project", Map.of("id", id, "accountName", account, "mediaId", media)));
		// Once the icon is set as the project's media, the project's avatarPath is the icon's own
		// path.
		assertEquals(icon.get("avatarPath"), body(send(GET, "/api/project/" + id, null)).get("avatarPath"));
	}

	@Test
	void projectMediaRules() throws Exception {
		String id = project(unique("P"));
		// The extension alone decides here: a one-byte .txt upload is refused.
		expect(400, "WRONG_FILE_EXTENSION", send(POST, "/api/media/project/" + id, file("icon.txt", new byte[] { 1 })));
		String media = (String) expect(200, null, send(POST, "/api/media/project/" + id, file("icon.png", png()))).get("mediaId");
		expect(200, "PROJECT_UPDATED", send(PATCH, "/api/project", Map.of("id", id, "accountName", account, "mediaId", media)));
		// An icon the project still uses cannot be deleted.
		expect(401, "ICON_USED", send(DELETE, "/api/media/project/" + id + "?ids=" + media, null));
		// Switching the project to a built-in avatar frees the icon, so the delete that follows
		// succeeds.
		expect(200, "PROJECT_UPDATED", send(PATCH, "/api/project/" + id + "/avatar?avatarKey=PROJECT_1", null));
		expect(200, "PROJECT_ICON_DELETED", send(DELETE, "/api/media/project/" + id + "?ids=" + media, null));
		Path folder = TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + accountId + "/project/" + id);
		assertFalse(Files.exists(folder.resolve(media + ".png")));

		// a picture for a rich text goes to the project's temporary files until a topic takes it
		String file = (String) expect(200, null, send(POST, "/api/media/project/" + id + "/topic-attachment", file("pic.png", png()))).get("id");
		// The one picture uploaded shows in the paged list as total 1.
		assertEquals(1, body(send(GET, "/api/media/project/" + id + "/topic-attachment?page=1&limit=10", null)).get("total"));
		expect(200, "PROJECT_MEDIA_DELETED", send(DELETE, "/api/media/project/" + id + "/topic-attachment/" + file, null));
		assertEquals(0, body(send(GET, "/api/media/project/" + id + "/topic-attachment?page=1&limit=10", null)).get("total"));

		// deleting the project removes its folder of files
		expect(200, "PROJECT_DELETED", send(DELETE, "/api/project?ids=" + id, null));
		assertFalse(Files.exists(folder));
	}

	/**
	 * A multipart body with one file part.
	 */
	static LinkedMultiValueMap<String, Object> file(String name, byte[] content) {
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		parts.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		return parts;
	}

	/**
	 * A 2x2 PNG picture.
	 */
	static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
