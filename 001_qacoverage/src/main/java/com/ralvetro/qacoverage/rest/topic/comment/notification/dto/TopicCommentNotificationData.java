/*
 * Holds one comment notification as the REST API returns it: the comment text and ids, who wrote
 * it and when, the users to be emailed, and the topic, sub-topic and project the comment belongs
 * to. Every field is a plain String except emailNotifications, which holds
 * TopicCommentNotificationUserData entries. The class does no checking or conversion of its own.
 * An instance is built either all at once through the sixteen-argument constructor or empty and
 * then filled through setters, and the getters return exactly what was stored. The fields have no
 * access modifier, so code in the same package can read and write them without the accessors.
 */
package com.ralvetro.qacoverage.rest.topic.comment.notification.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.util.List;

public class TopicCommentNotificationData {

	/**
	 * The READ_ONLY access mode only shapes the generated Swagger model; nothing in this class
	 * stops the constructor or setId from filling the value.
	 */
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String commentId;	
	@ApiModelProperty(position = 2, value = "comment", example = "comment")
	String comment;
	@ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "linkId ; READ ONLY", example = "linkId ; READ ONLY")
	String linkId;
	@ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "createdById ;  READ_ONLY", example = "createdById  ;  READ_ONLY")
	String createdById;
	@ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "createdBy ;  READ_ONLY", example = "createdBy  ;  READ_ONLY")
	String createdBy;
	@ApiModelProperty(position = 5, accessMode = AccessMode.READ_ONLY, value = "createdByAvatarPath ;  READ_ONLY", example = "createdByAvatarPath  ;  READ_ONLY")
	String createdByAvatarPath;
	/**
	 * Timestamps are kept as text in whatever format the producer supplies; nothing here parses
	 * them or checks that createdAt comes before updatedAt.
	 */
	@ApiModelProperty(position = 6, accessMode = AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "createdAt ; READ ONLY")
	String createdAt;
	@ApiModelProperty(position = 7, accessMode = AccessMode.READ_ONLY, value = "updatedAt ; READ ONLY", example = "updatedAt ; READ ONLY")
	String updatedAt;	
	/**
	 * One entry per user to be emailed about the comment; it stays null if the no-argument
	 * constructor is used and setEmailNotifications is never called.
	 */
	@ApiModelProperty(position = 8, value = "emailNotifications  ", example = "emailNotifications  ")
	List<TopicCommentNotificationUserData> emailNotifications;
	
	@ApiModelProperty(position = 9, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String topicKey;
	@ApiModelProperty(position = 10, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String subTopicKey;
	@ApiModelProperty(position = 11, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String topicId;
	@ApiModelProperty(position = 12, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String topicTitle;
	@ApiModelProperty(position = 13, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String projectKey;
	@ApiModelProperty(position = 13, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String projectId;
	
	public String getCommentId() {
		return commentId;
	}

	
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubTopicKey() {
		return subTopicKey;
	}

	public void setSubTopicKey(String subTopicKey) {
		this.subTopicKey = subTopicKey;
	}



	public String getTopicTitle() {
		return topicTitle;
	}



	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	

	/**
	 * Parameter order differs from field order: topicId comes before topicKey and subTopicKey, and
	 * projectKey before projectId. Nearly every argument is a String, so swapping two positions
	 * still compiles and silently puts values in the wrong fields. The list argument is stored by
	 * reference, so later changes the caller makes to it show through getEmailNotifications.
	 */
	public TopicCommentNotificationData(String id, String commentId, String comment, String linkId, String createdById,
			String createdBy, String createdByAvatarPath, String createdAt, String updatedAt,
			List<TopicCommentNotificationUserData> emailNotifications,
			String topicId, String topicKey, String subTopicKey, String topicTitle, String projectKey, String projectId
			) {
		this.id = id;
		this.commentId = commentId;
		this.comment = comment;
		this.linkId = linkId;
		this.createdById = createdById;
		this.createdBy = createdBy;
		this.createdByAvatarPath = createdByAvatarPath;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.topicId = topicId;
		this.emailNotifications = emailNotifications;
		
		this.topicKey = topicKey;
		this.subTopicKey = subTopicKey;
		this.topicTitle = topicTitle;
		this.projectId = projectId;
		this.projectKey = projectKey;
		
	}

	/**
	 * Leaves every field null, for callers that fill the object through setters.
	 */
	public TopicCommentNotificationData() {
		super();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getCreatedByAvatarPath() {
		return createdByAvatarPath;
	}

	public void setCreatedByAvatarPath(String createdByAvatarPath) {
		this.createdByAvatarPath = createdByAvatarPath;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public List<TopicCommentNotificationUserData> getEmailNotifications() {
		return emailNotifications;
	}

	public void setEmailNotifications(List<TopicCommentNotificationUserData> emailNotifications) {
		this.emailNotifications = emailNotifications;
	}

	public String getTopicKey() {
		return topicKey;
	}

	public void setTopicKey(String topicKey) {
		this.topicKey = topicKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}	
	
	
	

}
