/*
 * Checks topic attachments, user photos and the account clean-up of unused pictures through the
 * media endpoints. It also checks the files the test FTP server stores under TestServers.FTP_ROOT.
 * Uploads to a topic finish later, so attach polls the media status before it returns the id.
 * pictures counts the stored files in a topic's folder and skips the .html files, so tests can
 * compare that count with what the API lists.
 */
package com.ralvetro.qacoverage.projects;

import static com.ralvetro.qacoverage.projects.ProjectsTest.file;
import static com.ralvetro.qacoverage.projects.ProjectsTest.png;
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

import com.ralvetro.qacoverage.TestServers;

/**
 * H9 topic attachments, user photos and the clean-up of unused pictures.
 */
@SuppressWarnings("unchecked")
class TopicMediaTest extends ProjectsTestBase {

	@Test
	void attachmentIsUploadedListedAndDeleted() throws InterruptedException {
		String topic = (String) topic(folder(project(unique("A")), "TEST_CASE"), "test_case", "with file").get("id");
		String media = attach(topic, "notes.txt");
		// A stored attachment is named after its media id plus the extension of the uploaded name,
		// under the account id and the topic id.
		Path stored = TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + accountId + "/topic/" + topic + "/" + media + ".txt");
		assertTrue(Files.exists(stored));
		Map<String, Object> list = body(send(GET, "/api/media/test_case/" + topic + "?page=1&limit=5", null));
		assertEquals("notes.txt", ((List<Map<String, Object>>) list.get("attachments")).get(0).get("fileName"));
		// Deleting the attachment removes both the stored file and the media record, so its status
		// lookup then answers 404.
		expect(200, "TOPIC_ATTACHMENT_DELETED", send(DELETE, "/api/media/test_case?ids=" + media, null));
		assertFalse(Files.exists(stored));
		expect(404, "MEDIA_NOT_FOUND", send(GET, "/api/media/" + media + "/status", null));
	}

	@Test
	void topicWithAttachmentAndVersionsIsDeleted() throws InterruptedException {
		String project = project(unique("A"));
		String folder = folder(project, "TEST_CASE");
		Map<String, Object> topic = topic(folder, "test_case", "versions with file");
		String media = attach((String) topic.get("id"), "notes.txt");
		// The topic gets a second version before it is deleted, and the delete still removes every
		// version and the attached media.
		expect(201, null, send(POST, "/api/topic/increment/" + topic.get("id") + "/test_case", null));
		expect(200, null, send(DELETE, "/api/topic/test_case/project/" + project + "/folder/" + folder, Map.of("topicIds", List.of(topic.get("id")))));
		expect(404, "TOPIC_NOT_FOUND", send(GET, "/api/topic/" + account + "/test_case/" + topic.get("key") + "/allVersions", null));
		expect(404, "MEDIA_NOT_FOUND", send(GET, "/api/media/" + media + "/status", null));
	}

	@Test
	void uploadRules() {
		String topic = (String) topic(folder(project(unique("A")), "TEST_CASE"), "test_case", "with file").get("id");
		String url = "/api/media/test_case/" + topic;
		expect(400, "WRONG_FILE_EXTENSION", send(POST, url, file("run.exe", new byte[] { 1 })));
		expect(400, "EMPTY_FILE", send(POST, url, file("empty.txt", new byte[0])));
		// A name without an extension is accepted, unlike the refused .exe.
		expect(200, null, send(POST, url, file("README", "text".getBytes())));
		// max_upload_size_mb is 20; the fixture's account allows 5 MB of files in all
		expect(401, "MAX_UPLOAD_SIZE_REACHED", send(POST, url, file("big.bin", new byte[21 * 1024 * 1024])));
		// Six MB is below the per-upload limit but above the account's 5 MB total, so this upload
		// fails on the account limit instead.
		expect(401, "MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED", send(POST, url, file("big.bin", new byte[6 * 1024 * 1024])));
		// statusField is a field id and not a topic id, so no topic is found.
		expect(404, "TOPIC_NOT_FOUND", send(POST, "/api/media/test_case/" + statusField, file("a.txt", new byte[] { 1 })));
		expect(400, "WRONG_TOPIC_TYPE_CATEGORY_USED", send(POST, "/api/media/nothing/" + topic, file("a.txt", new byte[] { 1 })));
	}

	@Test
	void userPhotoIsUploadedListedAndDeleted() throws Exception {
		// User photos must be images, so a .txt name is refused before anything is stored.
		expect(400, "WRONG_FILE_EXTENSION", send(POST, "/api/media/user", file("me.txt", new byte[] { 1 })));
		String media = (String) expect(200, null, send(POST, "/api/media/user", file("me.png", png()))).get("id");
		// The avatar list is a JSON array rather than an object, so it is read from the response
		// body directly.
		List<Map<String, Object>> photos = (List<Map<String, Object>>) send(GET, "/api/media/self-avatars", null).getBody();
		assertTrue(photos.stream().anyMatch(p -> media.equals(p.get("mediaId"))), String.valueOf(photos));
		expect(200, "USER_ICON_DELETED", send(DELETE, "/api/media/self-avatars?ids=" + media, null));
		photos = (List<Map<String, Object>>) send(GET, "/api/media/self-avatars", null).getBody();
		assertFalse(photos.stream().anyMatch(p -> media.equals(p.get("mediaId"))));
	}

	@Test
	void cleanUpRemovesHiddenPicturesNoTextUses() throws Exception {
		String project = project(unique("A"));
		String topic = (String) topic(folder(project, "TEST_CASE"), "test_case", "pictures").get("id");
		attach(topic, "kept.txt");
		// a picture pasted in a text goes to the project first, then the topic takes it, hidden
		String picture = (String) expect(200, null, send(POST, "/api/media/project/" + project + "/topic-attachment", file("pic.png", png()))).get("id");
		// The picture uploaded to the project is linked to the topic through the title field; this
		// is the hidden kind the clean-up looks at.
		expect(200, null, send(PATCH, "/api/topic/" + topic + "/attachments", List.of(Map.of("mediaIds", List.of(picture), "fieldId", titleField))));
		Path folder = TestServers.FTP_ROOT.resolve("qacoverage/attachments/" + accountId + "/topic/" + topic);
		String list = "/api/media/test_case/" + topic + "?page=1&limit=5";
		// Two media, the text attachment and the linked picture, appear both in the list and as
		// two stored files.
		assertEquals(2, body(send(GET, list, null)).get("total"));
		assertEquals(2, pictures(folder));

		// The title text never refers to the picture, so the clean-up removes it and leaves only
		// the text attachment, in the list and on disk.
		expect(200, "TOPIC_MEDIA_CLEANED", send(GET, "/api/media/account/" + account + "/cleanUp", null));
		assertEquals(1, body(send(GET, list, null)).get("total"));
		assertEquals(1, pictures(folder));
	}

	/**
	 * Attaches a small text file to a test case and waits until the upload, which runs apart, is done.
	 */
	private String attach(String topic, String name) throws InterruptedException {
		String media = (String) expect(200, null, send(POST, "/api/media/test_case/" + topic, file(name, "text".getBytes()))).get("createdMedia");
		// Polls up to 50 times, 100 ms apart (about five seconds in all), and stops as soon as the
		// status reads TOPIC_MEDIA_UPLOADED; the id is returned once the loop ends.
		for (int i = 0; i < 50 && !"TOPIC_MEDIA_UPLOADED".equals(body(send(GET, "/api/media/" + media + "/status", null)).get("statusMessage")); i++) {
			Thread.sleep(100);
		}
		return media;
	}

	private static long pictures(Path folder) throws Exception {
		// The stream from Files.list holds the directory open, so try-with-resources closes it
		// after the count.
		try (var files = Files.list(folder)) {
			return files.filter(f -> !f.getFileName().toString().endsWith(".html")).count();
		}
	}
}
