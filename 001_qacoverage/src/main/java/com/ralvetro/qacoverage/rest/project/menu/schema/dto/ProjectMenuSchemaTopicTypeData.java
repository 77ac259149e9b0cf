/*
 * Holds one topic type entry of a project menu schema as a plain mutable bean. Its Swagger
 * annotations order and describe the five properties in the generated API documentation. Only
 * topicTypeId and isVisible are documented as writable; the other three are marked read-only
 * there, though every field still has a public setter.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@ApiModel(value ="ProjectMenuSchemaTopicTypeData", description = "ProjectMenuSchema TopicType  Data  Model")

public class ProjectMenuSchemaTopicTypeData {

	@ApiModelProperty(position = 1, value = "topicTypeId : UUID ", example = "UUID ")
	String topicTypeId;

	@ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "topicTypeName; READ ONLY", example = "topicTypeName; READ ONLY")
	String topicTypeName;

	@ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "topicTypeAvatar ; READ ONLY", example = "topicTypeAvatar ; READ ONLY")
	String topicTypeAvatar;
	
	@ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "relatedTopicScreenId ; READ ONLY", example = "relatedTopicScreenId ; READ ONLY")
	String relatedTopicScreenId;
	
	/**
	 * Boxed Boolean, so it can be null: the no-argument constructor and setIsVisible(null) leave
	 * it null. The full constructor's primitive parameter always autoboxes to TRUE or FALSE, so an
	 * instance built that way never reads null here.
	 */
	@ApiModelProperty(position = 5, value = "isVisible", example = "true || false")
	Boolean isVisible;

	
	/**
	 * Used when every value is known up front; no argument is checked, so null strings are stored
	 * as given.
	 */
	public ProjectMenuSchemaTopicTypeData(String topicTypeId, String topicTypeName, String topicTypeAvatar,
			String relatedTopicScreenId,boolean isVisible) {
		super();
		this.topicTypeId = topicTypeId;
		this.topicTypeName = topicTypeName;
		this.topicTypeAvatar = topicTypeAvatar;
		this.relatedTopicScreenId = relatedTopicScreenId;
		this.isVisible=isVisible;
	}

	public Boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public String getTopicTypeName() {
		return topicTypeName;
	}

	public void setTopicTypeName(String topicTypeName) {
		this.topicTypeName = topicTypeName;
	}

	public String getTopicTypeAvatar() {
		return topicTypeAvatar;
	}

	public void setTopicTypeAvatar(String topicTypeAvatar) {
		this.topicTypeAvatar = topicTypeAvatar;
	}

	public String getRelatedTopicScreenId() {
		return relatedTopicScreenId;
	}

	public void setRelatedTopicScreenId(String relatedTopicScreenId) {
		this.relatedTopicScreenId = relatedTopicScreenId;
	}

	/**
	 * Leaves every field null, isVisible included, until the setters run.
	 */
	public ProjectMenuSchemaTopicTypeData() {
		super();
	}
	

}
