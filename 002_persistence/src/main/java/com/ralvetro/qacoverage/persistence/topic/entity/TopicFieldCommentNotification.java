/*
 * Records that a user has a notification for a TopicFieldComment. Both links are required and
 * lazy, and this entity owns the FK_Comment_Id column that the comment's notifications collection
 * maps.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_comment_notification")
public class TopicFieldCommentNotification extends AbstractEntity {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Comment_Id", nullable = false, insertable = true, updatable = true)
	private TopicFieldComment topicFieldComment;

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public TopicFieldComment getTopicFieldComment() {
		return this.topicFieldComment;
	}

	public void setTopicFieldComment(TopicFieldComment topicFieldComment) {
		this.topicFieldComment = topicFieldComment;
	}

	/**
	 * Sets both ends of the link, but does not add the result to the comment's notifications
	 * collection; that is a separate step.
	 */
	public TopicFieldCommentNotification(User user, TopicFieldComment topicFieldComment) {
		super();
		this.user = user;
		this.topicFieldComment = topicFieldComment;
	}

	public TopicFieldCommentNotification() {
	}

}
