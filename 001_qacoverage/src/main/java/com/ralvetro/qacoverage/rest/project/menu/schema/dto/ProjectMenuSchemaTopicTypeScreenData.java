/*
 * Describes one screen attached to a topic type in a project menu schema, as a mutable bean whose
 * Swagger annotations document its properties. Three constructors cover a full record, a bare
 * id-and-name pair, and an empty instance for setter-based filling. Fields not passed in keep Java
 * defaults, so order reads 0 and isVisible reads false.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@ApiModel(value = "ProjectMenuSchemaTopicTypeScreenData", description = "ProjectMenuSchema TopicTypeScreen Data  Model")

public class ProjectMenuSchemaTopicTypeScreenData {

	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "topicTypeScreenId : UUID ", example = "UUID ")
	String topicTypeScreenId;

	@ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "topicTypeScreenName; READ ONLY", example = "topicTypeScreenName; READ ONLY")
	String topicTypeScreenName;

	/**
	 * Primitive int, so an unset order is 0 rather than null and cannot be told apart from an
	 * explicit 0.
	 */
	@ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
	int order;

	/**
	 * Primitive boolean, so it defaults to false whenever a constructor without an isVisible
	 * argument is used.
	 */
	@ApiModelProperty(position = 3, value = "isVisible ", example = "isVisible ")
	boolean isVisible;
	
	

	
	public String getId() {
		return id;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopicTypeScreenId() {
		return topicTypeScreenId;
	}

	public void setTopicTypeScreenId(String topicTypeScreenId) {
		this.topicTypeScreenId = topicTypeScreenId;
	}

	public String getTopicTypeScreenName() {
		return topicTypeScreenName;
	}

	public void setTopicTypeScreenName(String topicTypeScreenName) {
		this.topicTypeScreenName = topicTypeScreenName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ProjectMenuSchemaTopicTypeScreenData(String id, String topicTypeScreenId, String topicTypeScreenName,
			int order, boolean isVisible) {
		super();
		this.id = id;
		this.topicTypeScreenId = topicTypeScreenId;
		this.topicTypeScreenName = topicTypeScreenName;
		this.order = order;
		this.isVisible = isVisible;
	}

	/**
	 * Leaves id null, order 0 and isVisible false; for example, new
	 * ProjectMenuSchemaTopicTypeScreenData(screenId, name).isVisible() returns false.
	 */
	public ProjectMenuSchemaTopicTypeScreenData(String topicTypeScreenId, String topicTypeScreenName) {
		super();
		this.topicTypeScreenId = topicTypeScreenId;
		this.topicTypeScreenName = topicTypeScreenName;
	}

	public ProjectMenuSchemaTopicTypeScreenData() {
		super();
	}

}
