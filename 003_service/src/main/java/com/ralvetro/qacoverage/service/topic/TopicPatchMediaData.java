package com.ralvetro.qacoverage.service.topic;

import java.util.List;

/**
 * Pairs a list of media ids with the id of the field they belong to.
 */
public class TopicPatchMediaData {
	
	List <String> mediaIds ;
	String fieldId;
	
	/**
	 * @return the mediaIds
	 */
	public List<String> getMediaIds() {
		return mediaIds;
	}

	/**
	 * @param mediaIds the mediaIds to set
	 * @param fieldId the fieldId to set
	 */
	public TopicPatchMediaData(List<String> mediaIds,String fieldId) {
		super();
		// The list is kept as passed, not copied, so later changes by the caller show through
		// here.
		this.mediaIds = mediaIds;
		this.fieldId= fieldId;
	}

	/**
	 * @return the fieldId
	 */
	public String getFieldId() {
		return fieldId;
	}

	/**
	 * @param fieldId the fieldId to set
	 */
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * @param mediaIds the mediaIds to set
	 */
	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}

	public TopicPatchMediaData() {
		super();
	}

	
	
	
}
