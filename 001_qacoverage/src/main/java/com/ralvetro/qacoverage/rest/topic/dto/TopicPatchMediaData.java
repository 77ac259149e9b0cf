/*
 * Associates a list of media ids with the id of the field they belong to.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="TopicPatchMediaData",description="Topic Patch media Data List Model")
public class TopicPatchMediaData {
	
	@ApiModelProperty(position = 2, value = "mediaIds", example = "mediaIds")
	List<String> mediaIds;
	
	@ApiModelProperty(position = 2, value = "fieldId", example = "fieldId")
	String fieldId;

	public List<String> getMediaIds() {
		return mediaIds;
	}

	/**
	 * Takes the media id list first, then the field id; the list is kept as passed, not copied.
	 */
	public TopicPatchMediaData(List<String> mediaIds,String fieldId) {
		this.mediaIds = mediaIds;
		this.fieldId= fieldId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}

	/**
	 * Both properties start null.
	 */
	public TopicPatchMediaData() {
		super();
	}

	
}
