/*
 * Describes a ticket linked to a test run test case. It holds the ticket's id, key and title, the
 * titles of its topic type and link type, the link type's color, and two visibility flags. Values
 * go in through the full constructor or the setters and come back unchanged through the getters.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

public class TestRunTestCaseLinkedTicketData 
{
	@ApiModelProperty(position = 1,accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "key", example = "key")
	String key;

	@ApiModelProperty(position = 3, value = "title", example = "title")
	String title;

	@ApiModelProperty(position = 4, value = "topicTypeTitle", example = "topicTypeTitle")
	String topicTypeTitle;
	
	@ApiModelProperty(position = 5, value = "topicLinkTypeColor", example = "topicLinkTypeColor")
	String topicLinkTypeColor;
	
	/**
	 * The two visibility flags are independent booleans. Nothing here stops both from being true
	 * or both from being false.
	 */
	@ApiModelProperty(position = 7, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
	boolean isPrivateForConnectedUser;
	
	@ApiModelProperty(position = 8, value = "topicLinkTypeTitle", example = "topicLinkTypeTitle")
	String topicLinkTypeTitle;
	
	@ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
	boolean isPublic;
	
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getTopicLinkTypeTitle() {
		return topicLinkTypeTitle;
	}

	public void setTopicLinkTypeTitle(String topicLinkTypeTitle) {
		this.topicLinkTypeTitle = topicLinkTypeTitle;
	}

	/**
	 * topicLinkTypeColor comes before topicLinkTypeTitle, and both are Strings. Swapping them
	 * still compiles and stores each value in the other's field. The isPrivate argument is stored
	 * in isPrivateForConnectedUser.
	 */
	public TestRunTestCaseLinkedTicketData(String id, String key, String title, String topicTypeTitle, String topicLinkTypeColor, String topicLinkTypeTitle, boolean isPrivate, boolean isPublic) {
		this.id = id;
		this.key = key;
		this.title = title;
		this.topicTypeTitle = topicTypeTitle;
		this.isPrivateForConnectedUser = isPrivate;
		this.topicLinkTypeColor = topicLinkTypeColor;
		this.isPublic = isPublic;
		this.topicLinkTypeTitle = topicLinkTypeTitle;
	}

	/**
	 * Under JavaBeans naming, isPublic and setPublic expose a boolean property named public. The
	 * pair below exposes one named privateForConnectedUser.
	 */
	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isPrivateForConnectedUser() {
		return isPrivateForConnectedUser;
	}

	public void setPrivateForConnectedUser(boolean isPrivateForConnectedUser) {
		this.isPrivateForConnectedUser = isPrivateForConnectedUser;
	}

	public TestRunTestCaseLinkedTicketData() {}
}
