/*
 * Contract for per-user notifications about field comments. It covers creating them from a
 * TopicFieldComment, counting and listing them (paged or whole) for the connected user, fetching
 * one by id and deleting one.
 */
package com.ralvetro.qacoverage.service.topic.comment.notification;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentNotification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicFieldCommentNotificationService {

	void saveNotification(TopicFieldComment topicFieldComment);

	int countAll(User connectedUser);

	List<TopicFieldCommentNotification> getAllPerPage(User connectedUser, int selectedPage, int limit);

	TopicFieldCommentNotification get(UUID id);

	void delete(TopicFieldCommentNotification notification);

	List<TopicFieldCommentNotification> getAll(User connectedUser);

}
