package com.ralvetro.qacoverage.service.topic;

import java.util.List;

/**
 * Pairs a list of media ids with the id of the test script step they belong to.
 */
public class TopicTestScriptMediaData {
	List <String> mediaIds ;
	String stepId;
	
	/**
	 * @return the mediaIds
	 */
	public List<String> getMediaIds() {
		return mediaIds;
	}

	/**
	 * @param mediaIds the mediaIds to set
	 * @param stepId the stepId to set
	 */
	public TopicTestScriptMediaData(List<String> mediaIds,String stepId) {
		super();
		// The list is kept as passed, not copied, so later changes by the caller show through
		// here.
		this.mediaIds = mediaIds;
		this.stepId= stepId;
	}



	/**
	 * @return the stepId
	 */
	public String getStepId() {
		return stepId;
	}



	/**
	 * @param stepId the stepId to set
	 */
	public void setStepId(String stepId) {
		this.stepId = stepId;
	}


	/**
	 * @param mediaIds the mediaIds to set
	 */
	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}

	public TopicTestScriptMediaData() {
		super();
	}



}
