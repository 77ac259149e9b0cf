/*
 * Carries two read-only display strings, a topic type name and its category name, as a small
 * mutable bean documented through Swagger annotations.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

public class SprintColumnStatusInfosData {

	/**
	 * READ_ONLY shapes only the API documentation; the public setters still allow changes in code.
	 */
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "topicTypeName ;  READ_ONLY", example = "topicTypeName  ;  READ_ONLY")
	String topicTypeName;

	@ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "topicTypeCategoryName ;  READ_ONLY", example = "topicTypeCategoryName  ;  READ_ONLY")
	String topicTypeCategoryName;

	public String getTopicTypeName() {
		return topicTypeName;
	}

	public void setTopicTypeName(String topicTypeName) {
		this.topicTypeName = topicTypeName;
	}

	public String getTopicTypeCategoryName() {
		return topicTypeCategoryName;
	}

	public void setTopicTypeCategoryName(String topicTypeCategoryName) {
		this.topicTypeCategoryName = topicTypeCategoryName;
	}

	/**
	 * Stores both names as given, nulls included; the no-argument form leaves both null for
	 * setter-based filling.
	 */
	public SprintColumnStatusInfosData(String topicTypeName, String topicTypeCategoryName) {
		super();
		this.topicTypeName = topicTypeName;
		this.topicTypeCategoryName = topicTypeCategoryName;
	}

	public SprintColumnStatusInfosData() {
		super();

	}

}
