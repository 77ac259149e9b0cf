/*
 * Exercises the bulk topic endpoints over HTTP: importing into a folder, moving topics with their
 * versions to another project, cloning with sub-topics, editing many topics at once and reordering
 * within a folder. Each test creates its own project under a fresh unique key, so topic keys such
 * as KEY-TC1 start from one and can be asserted exactly. Move, clone and bulk edit answer with a
 * status id and finish later, so the tests poll that status with await until it reads TERMINATED
 * before they check any result. Each test ends with the error cases of its endpoint.
 */
package com.ralvetro.qacoverage.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * H3 topic import, move, clone, bulk edit and reorder.
 */
@SuppressWarnings("unchecked")
class TopicBulkTest extends ProjectsTestBase {

	@Test
	void topicsAreImported() {
		String project = project(unique("B"));
		String folder = folder(project, "TEST_CASE");
		// Copied into a HashMap so that folderId and topicFields can be put and replaced for the
		// error cases that follow.
		Map<String, Object> item = new HashMap<>(topicBody(TYPES.get("TEST_CASE"), "imported"));
		item.put("folderId", folder);
		// The import answers with the folder tree keyed by folder id, and the target folder's
		// data.itemsCount of 1 shows that the single imported topic landed there.
		Map<String, Object> tree = expect(201, null, send(POST, "/api/topic/test_case/project/" + project + "/import", Map.of("topics", List.of(item))));
		assertEquals(1, ((Map<String, Object>) ((Map<String, Object>) tree.get(folder)).get("data")).get("itemsCount"));
		Map<String, Object> topic = ((List<Map<String, Object>>) body(send(GET, "/api/topic/test_case/folder/" + folder + "?page=1&limit=5", null)).get("topics")).get(0);
		assertEquals(List.of("imported"), value(topic, "TITLE_FIELD"));

		// The folder exists, but it belongs to a second project while the URL names the first one,
		// so the import answers 404.
		item.put("folderId", folder(project(unique("B")), "TEST_CASE"));
		expect(404, "TOPIC_FOLDER_NOT_FOUND", send(POST, "/api/topic/test_case/project/" + project + "/import", Map.of("topics", List.of(item))));
		item.put("folderId", folder);
		// Sending only the status field drops the title, so the import is refused for missing
		// required fields.
		item.put("topicFields", List.of(Map.of("fieldId", statusField, "fieldValues", List.of(statusValue))));
		expect(400, "MISSING_REQUIRED_FIELDS", send(POST, "/api/topic/test_case/project/" + project + "/import", Map.of("topics", List.of(item))));
	}

	@Test
	void topicMovesWithItsVersionsToAnotherProject() throws InterruptedException {
		String fromKey = unique("M");
		String toKey = unique("M");
		String from = project(fromKey);
		String to = project(toKey);
		String fromFolder = folder(from, "TEST_CASE");
		String toFolder = folder(to, "TEST_CASE");
		Map<String, Object> moved = topic(fromFolder, "test_case", "moved");
		Map<String, Object> versioned = topic(fromFolder, "test_case", "versioned");
		Map<String, Object> stays = topic(fromFolder, "test_case", "stays");
		// The versioned topic gets a version 2 before the move, which lets the test check that
		// every version travels with it.
		expect(201, null, send(POST, "/api/topic/increment/" + versioned.get("id") + "/test_case", null));
		// the destination already holds TC1 and TC2, created after the moved topics
		topic(toFolder, "test_case", "first");
		topic(toFolder, "test_case", "second");
		// The source project and folder are part of the URL, so the same path is reused below to
		// show what is refused once the topics have left.
		String move = "/api/topic/move/test_case/project/" + from + "/folder/" + fromFolder;
		Map<String, Object> status = expect(200, null, send(PATCH, move, Map.of("folderId", toFolder, "topicsIds", List.of(moved.get("id"), versioned.get("id")))));
		status = await("/api/topic/move/status/" + status.get("topicMoveStatusId"), "topicMoveStatus");
		assertEquals("TERMINATED", status.get("topicMoveStatus"));
		// Keys are renumbered from the destination's counter in the order the ids were sent: the
		// first moved topic becomes TC3 with one version, and the second becomes TC4 with versions
		// 2 and 1, newest first.
		assertEquals(List.of(1), body(send(GET, "/api/topic/" + account + "/test_case/" + toKey + "-TC3/allVersions", null)).get("versions"));
		assertEquals(List.of(2, 1), body(send(GET, "/api/topic/" + account + "/test_case/" + toKey + "-TC4/allVersions", null)).get("versions"));
		// The first moved topic's old key in the source project no longer resolves, so its version
		// history left rather than being copied.
		expect(404, "TOPIC_NOT_FOUND", send(GET, "/api/topic/" + account + "/test_case/" + fromKey + "-TC1/allVersions", null));
		// The topic left behind closes the gap and now has order 1.
		assertEquals(1, body(send(GET, "/api/topic/" + stays.get("id") + "/test_case", null)).get("order"));
		// The destination counter goes on after the moved keys, so the next topic created there is
		// TC5 and TC3 and TC4 are never handed out again.
		assertEquals(toKey + "-TC5", topic(toFolder, "test_case", "new").get("key"));
		List<Map<String, Object>> listed = (List<Map<String, Object>>) body(send(GET, "/api/topic/test_case/folder/" + toFolder + "?page=1&limit=10", null)).get("topics");
		// The destination lists its own topics first, then the moved ones in the order they were
		// sent, then the topic created afterwards.
		assertEquals(List.of("first", "second", "moved", "versioned", "new"), listed.stream().map(t -> ((List<?>) value(t, "TITLE_FIELD")).get(0)).collect(java.util.stream.Collectors.toList()));

		// The moved topic now sits in the destination folder and not in the source folder named by
		// the URL, so a second move is refused.
		expect(400, "INVALID_TOPIC_POSITION", send(PATCH, move, Map.of("folderId", toFolder, "topicsIds", List.of(moved.get("id")))));
		// A folder of the REQUIREMENT category cannot receive test cases, and leaving out folderId
		// is refused the same way.
		expect(400, "INVALID_DATA", send(PATCH, move, Map.of("folderId", folder(to, "REQUIREMENT"), "topicsIds", List.of(stays.get("id")))));
		expect(400, "INVALID_DATA", send(PATCH, move, Map.of("topicsIds", List.of(stays.get("id")))));
	}

	@Test
	void topicIsClonedWithItsSubTopics() throws InterruptedException {
		String key = unique("C");
		String project = project(key);
		String folder = folder(project, "TEST_CASE");
		String original = (String) topic(folder, "test_case", "original").get("id");
		// The sub-topic takes ST1 in this project; the clone below must copy it.
		send(POST, "/api/topic/test_case/" + original + "/sub-topic", topicBody(TYPES.get(SUB), "step"));
		String clone = "/api/topic/test_case/project/" + project + "/folder/" + folder + "/clone";
		// Kept in a HashMap so the destination can be switched and options removed for the later
		// calls.
		Map<String, Object> options = new HashMap<>(Map.of("destinationFolder", folder, "topicIds", List.of(original), "cloneTestScript", true,
				"cloneSubTask", true, "topicTitlePrefix", "Copy"));
		Map<String, Object> status = expect(201, null, send(POST, clone, options));
		status = await("/api/topic/clone/status/" + status.get("topicCloneStatusId"), "topicCloneStatus");
		assertEquals("TERMINATED", status.get("topicCloneStatus"));
		// In the same project the copy takes the next test case key, TC2, at version 1, and its
		// title is the prefix, a space and the original title.
		Map<String, Object> copy = body(send(GET, "/api/topic/" + account + "/test_case/" + key + "-TC2/1", null));
		assertEquals(List.of("Copy original"), value(copy, "TITLE_FIELD"));
		// The copy has its own sub-topic, while the original still has exactly one.
		assertEquals(1, body(send(GET, "/api/topic/test_case/" + copy.get("id") + "/sub-topics?page=1&limit=5", null)).get("total"));
		assertEquals(1, body(send(GET, "/api/topic/test_case/" + original + "/sub-topics?page=1&limit=5", null)).get("total"));

		// a clone in another project's folder belongs to that project, and so do its sub-topics
		String otherKey = unique("C");
		options.put("destinationFolder", folder(project(otherKey), "TEST_CASE"));
		status = expect(201, null, send(POST, clone, options));
		assertEquals("TERMINATED", await("/api/topic/clone/status/" + status.get("topicCloneStatusId"), "topicCloneStatus").get("topicCloneStatus"));
		// Cloned into another project, the copy takes that project's first key, TC1, and its
		// sub-topic is renumbered there as ST1.
		copy = body(send(GET, "/api/topic/" + account + "/test_case/" + otherKey + "-TC1/1", null));
		Map<String, Object> subs = body(send(GET, "/api/topic/test_case/" + copy.get("id") + "/sub-topics?page=1&limit=5", null));
		assertEquals(otherKey + "-ST1", ((List<Map<String, Object>>) subs.get("topics")).get(0).get("key"));
		// In the source project ST1 is the original step and ST2 the first clone's step, so the
		// next one is ST3: the clone into the other project used no number here.
		assertEquals(key + "-ST3", expect(201, null, send(POST, "/api/topic/test_case/" + original + "/sub-topic", topicBody(TYPES.get(SUB), "step 2"))).get("key"));

		// Without cloneTestScript, and then also without destinationFolder, the request is refused
		// as invalid data.
		options.remove("cloneTestScript");
		expect(400, "INVALID_DATA", send(POST, clone, options));
		options.remove("destinationFolder");
		expect(400, "INVALID_DATA", send(POST, clone, options));
	}

	@Test
	void topicsAreEditedInBulk() throws InterruptedException {
		String project = project(unique("E"));
		String folder = folder(project, "TEST_CASE");
		Object first = topic(folder, "test_case", "first").get("id");
		Object second = topic(folder, "test_case", "second").get("id");
		String bulk = "/api/topic/test_case/project/" + project + "/folder/" + folder;
		List<Map<String, Object>> title = List.of(Map.of("fieldId", titleField, "fieldValues", List.of("same")));
		// The single id "all" selects every topic in the folder named by the URL, so both topics
		// get the title and editedTopicsNb is 2.
		Map<String, Object> status = expect(200, null, send(PATCH, bulk, Map.of("topicIds", List.of("all"), "topicFields", title)));
		status = await("/api/topic/edit-status/" + status.get("statusId"), "status");
		assertEquals("TERMINATED", status.get("status"));
		assertEquals(2, status.get("editedTopicsNb"));
		for (Object id : List.of(first, second)) {
			assertEquals(List.of("same"), value(body(send(GET, "/api/topic/" + id + "/test_case", null)), "TITLE_FIELD"));
		}
		// An empty id list is invalid, and an empty title value is refused as a missing required
		// field.
		expect(400, "INVALID_DATA", send(PATCH, bulk, Map.of("topicIds", List.of(), "topicFields", title)));
		expect(400, "MISSING_REQUIRED_FIELDS", send(PATCH, bulk, Map.of("topicIds", List.of(first, second),
				"topicFields", List.of(Map.of("fieldId", titleField, "fieldValues", List.of())))));
		// A topic from another project mixed into the list makes the whole edit fail with 401.
		Object elsewhere = topic(folder(project(unique("E")), "TEST_CASE"), "test_case", "elsewhere").get("id");
		expect(401, "DIFFERENT_TOPIC_PROJECT_GIVEN", send(PATCH, bulk, Map.of("topicIds", List.of(first, elsewhere), "topicFields", title)));
	}

	@Test
	void topicsAreReorderedInTheirFolder() {
		String project = project(unique("R"));
		String folder = folder(project, "TEST_CASE");
		String a = (String) topic(folder, "test_case", "a").get("id");
		String b = (String) topic(folder, "test_case", "b").get("id");
		String c = (String) topic(folder, "test_case", "c").get("id");
		// "first" puts c at the front, so a moves to order 2 and b to 3. Putting c after b
		// restores 1, 2, 3, and then putting a after b swaps them, giving b=1, a=2, c=3.
		expect(200, "TOPIC_MOVED", send(PATCH, "/api/topic/reorder/" + c + "/test_case", Map.of("after", "first")));
		assertEquals(List.of(2, 3, 1), orders(a, b, c));
		expect(200, "TOPIC_MOVED", send(PATCH, "/api/topic/reorder/" + c + "/test_case", Map.of("after", b)));
		assertEquals(List.of(1, 2, 3), orders(a, b, c));
		expect(200, "TOPIC_MOVED", send(PATCH, "/api/topic/reorder/" + a + "/test_case", Map.of("after", b)));
		assertEquals(List.of(2, 1, 3), orders(a, b, c));
		// The anchor topic is a requirement in another folder of the same project, so the reorder
		// is refused as a folder mismatch.
		String other = (String) topic(folder(project, "REQUIREMENT"), "requirement", "r").get("id");
		expect(400, "TOPIC_FOLDER_MISMATCH", send(PATCH, "/api/topic/reorder/" + a + "/test_case", Map.of("after", other)));
	}

	/**
	 * Reads each topic's order field with one GET per id and returns the orders in the same
	 * sequence as the ids, ready to compare with a list.
	 */
	private List<Object> orders(String... ids) {
		return java.util.Arrays.stream(ids).map(id -> body(send(GET, "/api/topic/" + id + "/test_case", null)).get("order"))
				.collect(java.util.stream.Collectors.toList());
	}
}
