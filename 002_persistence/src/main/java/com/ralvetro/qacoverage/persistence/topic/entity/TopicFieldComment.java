/*
 * Stores a comment that a user writes on a topic field, with an optional link id and two child
 * collections: users to notify and notification records. Both collections are the inverse side of
 * their relation, so each child's topicFieldComment must point back here for its FK_Comment_Id to
 * be written. The collection constructors and setNotifiedUsers set that reference;
 * setNotifications stores its argument as given. Cascade ALL with orphan removal makes saving or
 * deleting the comment carry over to its children, and a child dropped from either collection has
 * its row deleted.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_field_comment")
public class TopicFieldComment extends AbstractEntity {
	/**
	 * topicField, createdBy and topic map to non-null join columns, so all three must be set
	 * before the comment is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Field_Id", nullable = false, insertable = true, updatable = true)
	private TopicField topicField;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = false, insertable = true, updatable = true)
	private User createdBy;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Id", nullable = false, insertable = true, updatable = true)
	private Topic topic;

	/**
	 * The MEDIUMTEXT definition is applied when the schema is generated, giving room for longer
	 * text than a default string column.
	 */
	@Column(name = "comment", columnDefinition = "MEDIUMTEXT")
	private String comment;

	@Column(name = "link_id")
	private String linkId;

	/**
	 * mappedBy names the topicFieldComment field of TopicFieldCommentUser, which owns the foreign
	 * key; this side does not write it.
	 */
	@OneToMany(mappedBy = "topicFieldComment", cascade = CascadeType.ALL, orphanRemoval = true)
	private Collection<TopicFieldCommentUser> notifiedUsers = new ArrayList<>();
	
	@OneToMany(mappedBy = "topicFieldComment", cascade = CascadeType.ALL, orphanRemoval = true)
	private Collection<TopicFieldCommentNotification> notifications = new ArrayList<>();

	public TopicField getTopicField() {
		return this.topicField;
	}

	public void setTopicField(TopicField topicField) {
		this.topicField = topicField;
	}

	public User getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Topic getTopic() {
		return this.topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Leaves linkId null and both child collections as empty lists.
	 */
	public TopicFieldComment(TopicField topicField, User createdBy, Topic topic, String comment) {
		this.topicField = topicField;
		this.createdBy = createdBy;
		this.topic = topic;
		this.comment = comment;
	}
	
	public TopicFieldComment(TopicField topicField, User createdBy, Topic topic, String comment, String linkId) {
		this.topicField = topicField;
		this.createdBy = createdBy;
		this.topic = topic;
		this.comment = comment;
		this.linkId = linkId;
	}

	/**
	 * Each user link is pointed at this comment before the passed collection replaces the default
	 * list. A null collection throws NullPointerException in the loop.
	 */
	public TopicFieldComment(TopicField topicField, User createdBy, Topic topic, String comment, String linkId, Collection<TopicFieldCommentUser> notifiedUsers) {
		this.topicField = topicField;
		this.createdBy = createdBy;
		this.topic = topic;
		this.comment = comment;
		this.linkId = linkId;
		for (TopicFieldCommentUser topicFieldCommentUser : notifiedUsers) {
			topicFieldCommentUser.setTopicFieldComment(this);
		}
		this.notifiedUsers = notifiedUsers;
	}

	/**
	 * Same as the constructor above, but linkId stays null.
	 */
	public TopicFieldComment(TopicField topicField, User createdBy, Topic topic, String comment,
			Collection<TopicFieldCommentUser> notifiedUsers) {
		this.topicField = topicField;
		this.createdBy = createdBy;
		this.topic = topic;
		this.comment = comment;
		for (TopicFieldCommentUser topicFieldCommentUser : notifiedUsers) {
			topicFieldCommentUser.setTopicFieldComment(this);
		}
		this.notifiedUsers = notifiedUsers;
	}

	public Collection<TopicFieldCommentUser> getNotifiedUsers() {
		return this.notifiedUsers;
	}

	/**
	 * Clears and refills the existing collection instead of swapping in the argument. Users
	 * missing from the new set are therefore removed as orphans, and every kept or added item is
	 * re-pointed at this comment.
	 */
	public void setNotifiedUsers(Collection<TopicFieldCommentUser> notifiedUsers) {
		this.notifiedUsers.clear();
		this.notifiedUsers.addAll(notifiedUsers);
		this.notifiedUsers.forEach(item -> item.setTopicFieldComment(this));
	}

	public String getLinkId() {
		return this.linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public TopicFieldComment() {
	}

	public Collection<TopicFieldCommentNotification> getNotifications() {
		return notifications;
	}

	/**
	 * The argument replaces the collection as is, and no back-reference is set on its elements.
	 */
	public void setNotifications(Collection<TopicFieldCommentNotification> notifications) {
		this.notifications = notifications;
	}
	
	/**
	 * Under orphan removal, every cleared TopicFieldCommentUser row is deleted on the next flush.
	 */
	public void removeAllUsersNotified() {
		this.notifiedUsers.clear();
	}
}
