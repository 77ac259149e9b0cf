/*
 * Describes one topic as seen through a link: the link's own id, the nested TopicData, the link's
 * avatar path, avatar key, media id, colour and title, and two visibility flags. It only stores
 * and returns values. The two flags are plain booleans, so they default to false rather than being
 * absent.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class LinkedTopicData {
	
	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String id;
	
	@ApiModelProperty(position = 2, value = "topic", example = "topic")
	TopicData topic;
	
	@ApiModelProperty(position = 3, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
	String linkAvatarPath;
	
	@ApiModelProperty(position = 4, value = "avatarKey", example = "avatarKey")
	String linkAvatarKey;
	
	@ApiModelProperty(position = 5, value = "mediaId", example = "mediaId")
	String linkMediaId;
	
	@ApiModelProperty(position = 6, value = "color", example = "color")
	String linkColor;	
	
	@ApiModelProperty(position = 7, value = "title", example = "title")
	String linkTitle;
	/**
	 * The accessors for this flag and isPublic are
	 * isPrivateForConnectedUser/setPrivateForConnectedUser and isPublic/setPublic. Under JavaBeans
	 * naming, the properties are therefore privateForConnectedUser and public, not the field
	 * names.
	 */
	@ApiModelProperty(position = 8, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
	boolean isPrivateForConnectedUser;
	
	@ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
	boolean isPublic;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isPrivateForConnectedUser() {
		return isPrivateForConnectedUser;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setPrivateForConnectedUser(boolean isPrivateForConnectedUser) {
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
	}

	public TopicData getTopic() {
		return topic;
	}

	public void setTopic(TopicData topic) {
		this.topic = topic;
	}

	/**
	 * The argument isPrivate is stored in isPrivateForConnectedUser. The two booleans come last,
	 * after several Strings in the order path, key, media id, colour and title; the compiler
	 * cannot tell these apart if they are swapped.
	 */
	public LinkedTopicData(String id, TopicData topic, String linkAvatarPath, String linkAvatarKey, String linkMediaId,
			String linkColor, String linkTitle, boolean isPrivate, boolean isPublic) {
		super();
		this.id = id;
		this.topic = topic;
		this.linkAvatarPath = linkAvatarPath;
		this.linkAvatarKey = linkAvatarKey;
		this.linkMediaId = linkMediaId;
		this.linkColor = linkColor;
		this.linkTitle = linkTitle;
		this.isPrivateForConnectedUser = isPrivate;
		this.isPublic = isPublic;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public String getLinkAvatarPath() {
		return linkAvatarPath;
	}

	public void setLinkAvatarPath(String linkAvatarPath) {
		this.linkAvatarPath = linkAvatarPath;
	}

	public String getLinkAvatarKey() {
		return linkAvatarKey;
	}

	public void setLinkAvatarKey(String linkAvatarKey) {
		this.linkAvatarKey = linkAvatarKey;
	}

	public String getLinkMediaId() {
		return linkMediaId;
	}

	public void setLinkMediaId(String linkMediaId) {
		this.linkMediaId = linkMediaId;
	}

	public String getLinkColor() {
		return linkColor;
	}

	public void setLinkColor(String linkColor) {
		this.linkColor = linkColor;
	}
	
	

	/**
	 * Leaves the Strings and topic null and both flags false.
	 */
	public LinkedTopicData() {
		super();
	}	
	
	
	
}
