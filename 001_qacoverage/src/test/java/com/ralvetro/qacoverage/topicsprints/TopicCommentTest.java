/*
 * Tests comments on a topic's activity-comment field over HTTP, using the embedded SMTP server
 * from TestServers. Before each test a backlog topic is created, the comment URL is built from it
 * and the field id, and the current user's id is read. One test posts a comment that names that
 * user for notification, triggers the mail and follows the notification through to its deletion.
 * The other test checks validation, editing and deletion.
 */
package com.ralvetro.qacoverage.topicsprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ralvetro.qacoverage.TestServers;

/**
 * H7: comments on a topic field, mentions mailed through SMTP, comment notifications.
 */
class TopicCommentTest extends TopicFixtureTestBase {

	String topic;
	String comments;
	String admin;

	@BeforeEach
	void topic() {
		fixture();
		topic = newTopic(newProject(), "BACKLOG", "Broken login");
		comments = "/api/topic-comment/topic/" + topic + "/field/" + FIX.get("ACTIVITY_COMMENT");
		// The current user is the only user these tests name in emailNotifications.
		admin = api(HttpMethod.GET, "/api/user/info", null, 200).get("id").asText();
	}

	@Test
	void commentMentionsAndNotifies() throws Exception {
		JsonNode comment = api(HttpMethod.POST, comments, Map.of("comment", "Please look " + SUFFIX, "emailNotifications", List.of(admin)), 201);
		assertEquals(List.of(admin), List.of(comment.get("emailNotifications").get(0).asText()));
		String id = comment.get("id").asText();
		// notify sends the mail to the users listed in emailNotifications and answers a status
		// message.
		assertEquals("COMMENT_NOTIFICATION_SENT", api(HttpMethod.GET, "/api/topic-comment/" + id + "/notify", null, 200).get("statusMessage").asText());

		// Waits up to 10 s for at least one message. The inbox may also hold other tests' mail, so
		// a match needs both the recipient and this fixture's SUFFIX.
		TestServers.smtp.waitForIncomingEmail(10000, 1);
		assertTrue(Arrays.stream(TestServers.smtp.getReceivedMessages()).map(GreenMailUtil::getWholeMessage)
				.anyMatch(m -> m.contains("To: " + ADMIN) && m.contains("Please look " + SUFFIX)), "mention mail to the admin");

		// A limit of 100 keeps the new notification on the first page, where it is found by its
		// comment id.
		JsonNode notification = find(api(HttpMethod.GET, "/api/topic-comment-notification?page=1&limit=100", null, 200).get("topicCommentDatas"), "commentId", id);
		assertEquals(topic, notification.get("topicId").asText());
		assertEquals(1, api(HttpMethod.GET, comments + "?page=1&limit=10", null, 200).get("total").asInt());
		// error() reads the status message even on a 200; a second delete answers 404.
		assertEquals("TOPIC_COMMENT_NOTIFICATION_DELETED",
				error(HttpMethod.DELETE, "/api/topic-comment-notification?id=" + notification.get("id").asText(), null, 200));
		assertEquals("TOPIC_COMMENT_NOTIFICATION_NOT_FOUND",
				error(HttpMethod.DELETE, "/api/topic-comment-notification?id=" + notification.get("id").asText(), null, 404));
	}

	@Test
	void commentRules() {
		// A comment without text is refused as invalid data.
		assertEquals("INVALID_DATA", error(HttpMethod.POST, comments, Map.of("emailNotifications", List.of()), 400));
		// A random id is not a user who can be notified, so it is refused.
		assertEquals("USER_NOTIFIED_NOT_ASSIGNED",
				error(HttpMethod.POST, comments, Map.of("comment", "x", "emailNotifications", List.of(UUID.randomUUID().toString())), 400));
		String id = api(HttpMethod.POST, comments, Map.of("comment", "first"), 201).get("id").asText();
		// An edit replaces both the text and the notified users.
		JsonNode edited = api(HttpMethod.PATCH, "/api/topic-comment/" + id, Map.of("comment", "second", "emailNotifications", List.of(admin)), 200);
		assertEquals("second", edited.get("comment").asText());
		assertEquals(admin, edited.get("emailNotifications").get(0).asText());
		assertEquals("TOPIC_COMMENT_DELETED", error(HttpMethod.DELETE, "/api/topic-comment/" + id, null, 200));
		assertEquals("TOPIC_COMMENT_NOT_FOUND", error(HttpMethod.GET, "/api/topic-comment/" + id, null, 404));
		// Once deleted, the comment no longer counts toward the field's total.
		assertEquals(0, api(HttpMethod.GET, comments + "?page=1&limit=10", null, 200).get("total").asInt());
	}
}
