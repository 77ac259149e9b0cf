/*
 * Stores and reads TopicFieldCommentNotification rows through one injected repository.
 * saveNotification turns a comment into one notification per notified user. The count and list
 * methods filter on the connected user's id, and get returns null for an unknown id.
 */
package com.ralvetro.qacoverage.service.topic.comment.notification;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentNotification;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentUser;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldCommentNotificationRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class TopicFieldCommentNotificationServiceImpl implements TopicFieldCommentNotificationService {
	
	@Autowired
	TopicFieldCommentNotificationRepository topicFieldCommentNotificationRepository;
	
	@Override
	public void saveNotification(TopicFieldComment topicFieldComment) {
		// Each entry in getNotifiedUsers gets its own save call. An empty list saves nothing, and
		// a user listed twice gets two notifications.
		for(TopicFieldCommentUser user : topicFieldComment.getNotifiedUsers()) {
			topicFieldCommentNotificationRepository.save(new TopicFieldCommentNotification(user.getUserNotified(), topicFieldComment));
		}
	}

	@Override
	public int countAll(User connectedUser) {
		return topicFieldCommentNotificationRepository.countByUserId(connectedUser.getId());
	}

	@Override
	public List<TopicFieldCommentNotification> getAllPerPage(User connectedUser, int selectedPage, int limit) {
		// Newest first by createdAt, with the page index starting at 0. For example, page 1 with
		// limit 20 yields the 21st to 40th most recent notifications. A negative page or a limit
		// below 1 makes PageRequest.of throw.
		Pageable pagingResult = PageRequest.of(selectedPage, limit,  Sort.by(Sort.Direction.DESC, "createdAt"));
		return topicFieldCommentNotificationRepository.findAllByUserId(connectedUser.getId(), pagingResult).getContent();
	}

	@Override
	public TopicFieldCommentNotification get(UUID id) {
		return topicFieldCommentNotificationRepository.findById(id).orElse(null);
	}

	@Override
	public void delete(TopicFieldCommentNotification notification) {
		topicFieldCommentNotificationRepository.delete(notification);
	}

	@Override
	public List<TopicFieldCommentNotification> getAll(User connectedUser) {
		return topicFieldCommentNotificationRepository.findAllByUserId(connectedUser.getId());
	}
}
