/*
 * Reads one user's comment notifications three ways: as a page, as a full list, or as a bare
 * count.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentNotification;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldCommentNotificationRepository extends JpaRepository<TopicFieldCommentNotification, UUID> {
	/**
	 * Building the Page also runs a count query for the totals, so this form costs two queries.
	 */
	Page<TopicFieldCommentNotification> findAllByUserId(UUID userId, Pageable pageable);
	List<TopicFieldCommentNotification> findAllByUserId(UUID userId);
	/**
	 * Counts the same rows the list overload returns, without loading them.
	 */
	public int countByUserId(UUID userId);
}
