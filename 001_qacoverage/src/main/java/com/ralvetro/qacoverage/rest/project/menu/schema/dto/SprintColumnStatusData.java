/*
 * Represents one status placed in a sprint column: a record id, the referenced status id, its
 * titles as TopicFieldStatusTitleData entries, avatar and media references, a color, and an after
 * marker. As a mutable bean it is filled either by the seven-argument constructor or through
 * setters. Its Swagger annotations mark every property except statusId and after as read-only in
 * the API documentation.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.util.List;

public class SprintColumnStatusData {

	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 1, value = "statusId ", example = "UUID")
	String statusId;

	/**
	 * Both the constructor and setTitles store the list reference as given rather than copying it.
	 */
	@ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "titles;  READ_ONLY", example = "titles;  READ_ONLY")
	List<TopicFieldStatusTitleData> titles;

	@ApiModelProperty(position = 5, accessMode = AccessMode.READ_ONLY, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
	String avatarPath;

	@ApiModelProperty(position = 6, accessMode = AccessMode.READ_ONLY, value = "avatarKey;  READ_ONLY", example = "avatarKey;  READ_ONLY")
	String avatarKey;

	@ApiModelProperty(position = 7, accessMode = AccessMode.READ_ONLY, value = "mediaId;  READ_ONLY", example = "mediaId;  READ_ONLY")
	String mediaId;

	@ApiModelProperty(position = 8, accessMode = AccessMode.READ_ONLY, value = "color;  READ_ONLY", example = "color;  READ_ONLY")
	String color;
	
	/**
	 * Documented as taking either a UUID or the literal FIRST. The seven-argument constructor does
	 * not set it, so it is null unless setAfter is called.
	 */
	@ApiModelProperty(position = 9, value = "UUID ||FIRST ", example = "UUID ||FIRST")
	String after;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public List<TopicFieldStatusTitleData> getTitles() {
		return titles;
	}

	public void setTitles(List<TopicFieldStatusTitleData> titles) {
		this.titles = titles;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getAvatarKey() {
		return avatarKey;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public void setAvatarKey(String avatarKey) {
		this.avatarKey = avatarKey;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Fills every field except after, storing each argument unchecked, nulls included.
	 */
	public SprintColumnStatusData(String id, String statusId, List<TopicFieldStatusTitleData> titles,
			String avatarPath, String avatarKey, String mediaId, String color) {

		this.id = id;
		this.statusId = statusId;
		this.titles = titles;
		this.avatarPath = avatarPath;
		this.avatarKey = avatarKey;
		this.mediaId = mediaId;
		this.color = color;
	}

	/**
	 * Leaves all eight fields null for setter-based filling.
	 */
	public SprintColumnStatusData() {

	}

}
