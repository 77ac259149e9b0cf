/*
 * Summarises one topic linked to another for display. It holds the topic's id, key and title, its
 * status and type titles, its test-case execution status title and color, and the link type's
 * title and color. It also holds the categories of the linking and linked topics and two
 * visibility flags. The thirteen-argument constructor fills every field at once, while the
 * no-argument one plus setters suits piecemeal filling. Only id carries a READ_ONLY accessMode in
 * the Swagger model.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicLinkedItemData {
	
	/**
	 * The READ_ONLY mark shapes the Swagger docs only; setId and the full constructor still assign
	 * it.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;
	
	@ApiModelProperty(position = 2, value = "key", example = "key")
	String key;

	@ApiModelProperty(position = 2, value = "title", example = "title")
	String title;

	@ApiModelProperty(position = 3, value = "statusTitle", example = "statusTitle")
	String statusTitle;
	
	@ApiModelProperty(position = 4, value = "topicTypeTitle", example = "topicTypeTitle")
	String topicTypeTitle;
	
	/**
	 * Title and color of the execution status travel as separate strings and are set
	 * independently.
	 */
	@ApiModelProperty(position = 5, value = "testCaseExecutionStatusTitle", example = "testCaseExecutionStatusTitle")
	String testCaseExecutionStatusTitle;
	
	@ApiModelProperty(position = 6, value = "testCaseExecutionStatusColor", example = "testCaseExecutionStatusColor")
	String testCaseExecutionStatusColor;
	
	@ApiModelProperty(position = 7, value = "topicLinkTypeColor", example = "topicLinkTypeColor")
	String topicLinkTypeColor;
	
	/**
	 * Category of the topic on the linking side; linkedTopicCategory holds the one for the other
	 * side.
	 */
	@ApiModelProperty(position = 8, value = "linkerTopicCategory", example = "linkerTopicCategory")
	String linkerTopicCategory;
	
	@ApiModelProperty(position = 9, value = "linkedTopicCategory", example = "linkedTopicCategory")
	String linkedTopicCategory;
	
	@ApiModelProperty(position = 10, value = "topicLinkTypeTitle", example = "topicLinkTypeTitle")
	String topicLinkTypeTitle;
	
	/**
	 * Primitive boolean, so it reads false when never set rather than null.
	 */
	@ApiModelProperty(position = 11, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
	boolean isPrivateForConnectedUser;
	
	
	/**
	 * The accessors isPublic and setPublic give the bean property the name public, not isPublic,
	 * and the other flag likewise becomes privateForConnectedUser; serializers that work from
	 * accessors use those names.
	 */
	@ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
	boolean isPublic;
	
	
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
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

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getKey() {
		return key;
	}

	
	public void setKey(String key) {
		this.key = key;
	}

	
	public String getStatusTitle() {
		return statusTitle;
	}
	
	public void setStatusTitle(String statusTitle) {
		this.statusTitle = statusTitle;
	}

	public String getLinkerTopicCategory() {
		return linkerTopicCategory;
	}

	public String getTopicLinkTypeTitle() {
		return topicLinkTypeTitle;
	}

	public void setTopicLinkTypeTitle(String topicLinkTypeTitle) {
		this.topicLinkTypeTitle = topicLinkTypeTitle;
	}

	public void setLinkerTopicCategory(String linkerTopicCategory) {
		this.linkerTopicCategory = linkerTopicCategory;
	}

	public String getLinkedTopicCategory() {
		return linkedTopicCategory;
	}

	public void setLinkedTopicCategory(String linkedTopicCategory) {
		this.linkedTopicCategory = linkedTopicCategory;
	}

	public String getTestCaseExecutionStatusTitle() {
		return testCaseExecutionStatusTitle;
	}

	public void setTestCaseExecutionStatusTitle(String testCaseExecutionStatusTitle) {
		this.testCaseExecutionStatusTitle = testCaseExecutionStatusTitle;
	}

	public String getTopicTypeTitle() {
		return topicTypeTitle;
	}

	public void setTopicTypeTitle(String topicTypeTitle) {
		this.topicTypeTitle = topicTypeTitle;
	}

	public String getTopicLinkTypeColor() {
		return topicLinkTypeColor;
	}

	public void setTopicLinkTypeColor(String topicLinkTypeColor) {
		this.topicLinkTypeColor = topicLinkTypeColor;
	}

	public String getTestCaseExecutionStatusColor() {
		return testCaseExecutionStatusColor;
	}

	public void setTestCaseExecutionStatusColor(String testCaseExecutionStatusColor) {
		this.testCaseExecutionStatusColor = testCaseExecutionStatusColor;
	}

	/**
	 * Arguments map one-to-one, in field order, onto the fields, and eleven adjacent strings are
	 * easy to swap, so pass them in exactly this order. The isPrivate argument lands in
	 * isPrivateForConnectedUser and isPublic in isPublic; for example, ending the call with true,
	 * false gives a link private for the connected user and not public.
	 */
	public TopicLinkedItemData(String id, String key, String title, String statusTitle, String topicTypeTitle,
			String testCaseExecutionStatusTitle, String testCaseExecutionStatusColor, String topicLinkTypeColor,
			String linkerTopicCategory, String linkedTopicCategory, String topicLinkTypeTitle, boolean isPrivate, boolean isPublic) {

		this.id = id;
		this.key = key;
		this.title = title;
		this.statusTitle = statusTitle;
		this.topicTypeTitle = topicTypeTitle;
		this.testCaseExecutionStatusTitle = testCaseExecutionStatusTitle;
		this.testCaseExecutionStatusColor = testCaseExecutionStatusColor;
		this.topicLinkTypeColor = topicLinkTypeColor;
		this.linkerTopicCategory = linkerTopicCategory;
		this.linkedTopicCategory = linkedTopicCategory;
		this.topicLinkTypeTitle = topicLinkTypeTitle;
		this.isPrivateForConnectedUser = isPrivate;
		this.isPublic = isPublic;
	}

	/**
	 * Leaves every string null and both flags false.
	 */
	public TopicLinkedItemData() {
		super();
	}
}
