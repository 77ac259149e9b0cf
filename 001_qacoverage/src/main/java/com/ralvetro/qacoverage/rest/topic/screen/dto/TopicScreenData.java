/*
 * Describes one topic screen: its id, account, name, description and creation time, plus a count
 * and a list of related topic type screens. Callers set every value through the seven-argument
 * constructor or through the setters after the empty constructor. Nothing here computes or checks
 * a value; each getter returns exactly what was last stored.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicScreenData", description = " Topic Screen Data Model")
public class TopicScreenData {

	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "accountName", example = "accountName")
	String accountName;

	@ApiModelProperty(position = 3, value = "name", example = "name")
	String name;

	@ApiModelProperty(position = 4, value = "description", example = "description")
	String description;

	/**
	 * A separate int from relatedTopicTypeScreens; neither setter updates the other, so a caller
	 * that changes the list must also set this count if the two should agree.
	 */
	@ApiModelProperty(position = 4, value = "topicTypeScreensNumber", example = "topicTypeScreensNumber")
	int topicTypeScreensNumber;

	/**
	 * Stored by reference: a list passed in stays shared with the caller, so later changes to it
	 * show through the getter.
	 */
	@ApiModelProperty(position = 5, value = "relatedTopicTypeScreens", example = "relatedTopicTypeScreens")
	List<RelatedTopicTypeScreenData> relatedTopicTypeScreens;

	/**
	 * A plain String; no date format is parsed or enforced here.
	 */
	@ApiModelProperty(position = 7, value = "createdAt", example = "createdAt ;  READ_ONLY")
	String createdAt;

	public List<RelatedTopicTypeScreenData> getRelatedTopicTypeScreens() {
		return relatedTopicTypeScreens;
	}

	public void setRelatedTopicTypeScreens(List<RelatedTopicTypeScreenData> relatedTopicTypeScreens) {
		this.relatedTopicTypeScreens = relatedTopicTypeScreens;
	}

	public int getTopicTypeScreensNumber() {
		return topicTypeScreensNumber;
	}

	public void setTopicTypeScreensNumber(int topicTypeScreensNumber) {
		this.topicTypeScreensNumber = topicTypeScreensNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The sixth argument, relatedTopicTypeScreenData, is stored in relatedTopicTypeScreens.
	 * createdAt comes last in the argument list but is assigned before the list, which has no
	 * effect on the result.
	 */
	public TopicScreenData(String id, String accountName, String name, String description, int topicTypeScreensNumber,
			List<RelatedTopicTypeScreenData> relatedTopicTypeScreenData, String createdAt) {
		super();
		this.id = id;
		this.accountName = accountName;
		this.name = name;
		this.description = description;
		this.topicTypeScreensNumber = topicTypeScreensNumber;
		this.createdAt = createdAt;
		this.relatedTopicTypeScreens = relatedTopicTypeScreenData;
	}

	/**
	 * topicTypeScreensNumber starts at 0 and every reference field starts null, including the
	 * related list.
	 */
	public TopicScreenData() {
		super();
	}

}
