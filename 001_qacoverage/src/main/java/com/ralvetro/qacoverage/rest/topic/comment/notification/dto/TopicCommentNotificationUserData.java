/*
 * Describes one user attached to a comment notification, with an id, the user's id, display name
 * and avatar path; it is the element type of TopicCommentNotificationData.emailNotifications. All
 * four fields are Strings marked READ_ONLY for the Swagger model, yet both constructors and every
 * setter can still change them.
 */
package com.ralvetro.qacoverage.rest.topic.comment.notification.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@ApiModel(value = "TopicCommentNotificationUserData", description = " TopicCommentNotificationUserData Model")
public class TopicCommentNotificationUserData {
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID", example = "UUID ; READ ONLY")
	String id;	
	@ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "userId", example = "UUID ; READ ONLY")
	String userId;
	@ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "Full Name", example = "Jane Doe; READ ONLY")
	String fullName;
	@ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "avatarPath", example = "avatarPath ; READ ONLY")
	String avatarPath;
	

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Arguments follow field order: id, then userId, fullName and avatarPath. Because all four are
	 * Strings, the compiler will not catch a swapped pair.
	 */
	public TopicCommentNotificationUserData(String id, String userId, String fullName, String avatarPath) {
		super();
		this.id = id;
		this.userId = userId;
		this.fullName = fullName;
		this.avatarPath = avatarPath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	/**
	 * Leaves all four fields null until setters fill them.
	 */
	public TopicCommentNotificationUserData() {
		super();
	}
}
