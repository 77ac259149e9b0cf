/*
 * Groups topic screen fields into one container within a row, with a width and an order.
 * TopicScreenRowData lists these containers, and each container lists its fields in children.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicScreenRowContainerData", description = " Topic Screen Row Container Data Model")
public class TopicScreenRowContainerData {

	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "width ", example = "width")
	int width;

	/**
	 * Shares position 3 with children in the Swagger model.
	 */
	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ; READ ONLY ", example = "order ; READ ONLY")
	int order;

	/**
	 * Held by reference and never copied or sorted here; the order values inside each child are
	 * not checked against list position.
	 */
	@ApiModelProperty(position = 3, value = "children ", example = "children")
	List<TopicScreenFieldData> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Arguments come as id, width, order, children; width and order are both ints, so swapping
	 * them still compiles.
	 */
	public TopicScreenRowContainerData(String id, int width, int order, List<TopicScreenFieldData> children) {
		super();
		this.id = id;
		this.width = width;
		this.order = order;
		this.children = children;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public List<TopicScreenFieldData> getChildren() {
		return children;
	}

	public void setChildren(List<TopicScreenFieldData> children) {
		this.children = children;
	}

	/**
	 * width and order start at 0 and children is null, not an empty list.
	 */
	public TopicScreenRowContainerData() {
		super();
	}
	
	

}
