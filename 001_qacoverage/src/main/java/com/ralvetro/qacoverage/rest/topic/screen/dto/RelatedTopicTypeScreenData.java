/*
 * Names one topic type screen scheme that refers to a screen, as a two-field mutable bean. It is
 * built through the two-argument constructor or filled through setters.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A topic type screen scheme that uses a screen: its id and name.
 */
@ApiModel(value = "RelatedTopicTypeScreenData", description = "Related Topic Type Screen Data Model")
public class RelatedTopicTypeScreenData {

	/**
	 * Both fields are marked read-only in the API docs, so this model describes a scheme rather
	 * than accepting one.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;

	@ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "name ; READ ONLY", example = "name ; READ ONLY")
	String name;

	public RelatedTopicTypeScreenData() {
	}

	public RelatedTopicTypeScreenData(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
