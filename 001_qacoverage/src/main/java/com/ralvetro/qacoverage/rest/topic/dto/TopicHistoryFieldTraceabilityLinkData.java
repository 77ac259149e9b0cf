/*
 * Mutable bean holding the avatar path, color and title of one link, with Swagger annotations
 * whose position values order the three properties in the generated API docs.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicHistoryFieldTraceabilityLinkData {
	
	/**
	 * The read-only note sits only in the description text; no accessMode is set on this property.
	 */
	@ApiModelProperty(position = 3, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
	String linkAvatarPath;
	
	@ApiModelProperty(position = 6, value = "color", example = "color")
	String linkColor;

	@ApiModelProperty(position = 7, value = "title", example = "title")
	String linkTitle;

	public String getLinkAvatarPath() {
		return linkAvatarPath;
	}

	public void setLinkAvatarPath(String linkAvatarPath) {
		this.linkAvatarPath = linkAvatarPath;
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

	public TopicHistoryFieldTraceabilityLinkData(String linkAvatarPath, String linkColor, String linkTitle) {
		super();
		this.linkAvatarPath = linkAvatarPath;
		this.linkColor = linkColor;
		this.linkTitle = linkTitle;
	}

	/**
	 * Leaves all three fields null until the setters run.
	 */
	public TopicHistoryFieldTraceabilityLinkData() {
		super();
	}
	
}
