/*
 * Describes one linked ticket in a response. It carries the ticket itself as TopicData, the link's
 * display attributes (avatar path and key, media id, color, title) and two visibility flags. All
 * values arrive through the nine-argument constructor or the setters; nothing is derived or
 * checked.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import com.ralvetro.qacoverage.rest.topic.dto.TopicData;

import io.swagger.annotations.ApiModelProperty;

public class LinkedTicketData {

	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String id;
	@ApiModelProperty(position = 3, value = "ticket", example = "ticket")
	TopicData ticket;

	/**
	 * Its API description marks it read only, but nothing in this class enforces that, since a
	 * public setter exists.
	 */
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
	 * Because these boolean fields start with "is", their accessors are
	 * isPrivateForConnectedUser/setPrivateForConnectedUser and isPublic/setPublic. Bean
	 * introspection therefore names the properties privateForConnectedUser and public.
	 */
	@ApiModelProperty(position = 8, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
	boolean isPrivateForConnectedUser;

	/**
	 * A primitive boolean, so it defaults to false after the empty constructor, as
	 * isPrivateForConnectedUser does.
	 */
	@ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
	boolean isPublic;

	public String getId() {
		return id;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isPrivateForConnectedUser() {
		return isPrivateForConnectedUser;
	}

	public void setPrivateForConnectedUser(boolean isPrivateForConnectedUser) {
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
	}

	/**
	 * The isPrivate argument fills isPrivateForConnectedUser. Five String parameters sit side by
	 * side and several adjacent ones can be swapped without a compile error, so callers must keep
	 * to this order: avatar path, avatar key, media id, color, title.
	 */
	public LinkedTicketData(String id, TopicData ticket, String linkAvatarPath, String linkAvatarKey,
			String linkMediaId, String linkColor, String linkTitle, boolean isPrivate, boolean isPublic) {
		this.id = id;
		this.ticket = ticket;
		this.linkAvatarPath = linkAvatarPath;
		this.linkAvatarKey = linkAvatarKey;
		this.linkMediaId = linkMediaId;
		this.linkColor = linkColor;
		this.linkTitle = linkTitle;
		this.isPrivateForConnectedUser = isPrivate;
		this.isPublic = isPublic;
	}

	public TopicData getTicket() {
		return ticket;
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

	public String getLinkTitle() {
		return linkTitle;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public void setTicket(TopicData ticket) {
		this.ticket = ticket;
	}

	/**
	 * Leaves every reference field null and both flags false, ready for a binder to fill.
	 */
	public LinkedTicketData() {
	}

}
