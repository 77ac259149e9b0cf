/*
 * Records one user to be notified about a TopicFieldComment. It owns the FK_Comment_Id column
 * behind the comment's notifiedUsers collection, so the row can only be saved once
 * topicFieldComment is set.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_field_comment_user")
public class TopicFieldCommentUser extends AbstractEntity {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
	private User userNotified;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Comment_Id", nullable = false, insertable = true, updatable = true)
	private TopicFieldComment topicFieldComment;

	public User getUserNotified() {
		return this.userNotified;
	}

	public void setUserNotified(User userNotified) {
		this.userNotified = userNotified;
	}

	public TopicFieldComment getTopicFieldComment() {
		return this.topicFieldComment;
	}

	public void setTopicFieldComment(TopicFieldComment topicFieldComment) {
		this.topicFieldComment = topicFieldComment;
	}

	public TopicFieldCommentUser(User userNotified, TopicFieldComment topicFieldComment) {
		this.userNotified = userNotified;
		this.topicFieldComment = topicFieldComment;
	}

	/**
	 * Leaves the comment unset so the object can be built before its parent. The TopicFieldComment
	 * constructors that take a collection, and setNotifiedUsers, fill it in; flushing without it
	 * fails on the non-null column.
	 */
	public TopicFieldCommentUser(User userNotified) {
		this.userNotified = userNotified;
	}

	public TopicFieldCommentUser() {
	}

}
