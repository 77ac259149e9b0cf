/*
 * Models one column of a sprint board in a project menu schema: identity, display name, color,
 * position, a category id and name, a deletable flag, and a list of SprintColumnStatusData
 * entries. It is a mutable bean whose Swagger annotations order and label each property in the API
 * documentation. Only name, sprintColumnCategoryId and columnStatuses lack the read-only access
 * mode.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.util.List;

public class SprintColumnData {

	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "name", example = "name")
	String name;

	@ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "color ; READ ONLY", example = "color ; READ ONLY")
	String color;
	
	/**
	 * Primitive int defaulting to 0 when not set, so an unset order and an explicit 0 look the
	 * same.
	 */
	@ApiModelProperty(position = 5, accessMode = AccessMode.READ_ONLY, value = "order  ; READ ONLY", example = "order  ; READ ONLY")
	int order;
	
	@ApiModelProperty(position = 6, value = "sprintColumnCategoryId : UUID ; READ ONLY", example = "UUID ")
	String sprintColumnCategoryId;
	
	@ApiModelProperty(position = 7, accessMode = AccessMode.READ_ONLY, value = "sprintColumnCategoryName; READ ONLY", example = "sprintColumnCategoryName;READ ONLY")
	String sprintColumnCategoryName;
	
	@ApiModelProperty(position = 8, accessMode = AccessMode.READ_ONLY, value = "canBeDeleted; READ ONLY", example = "canBeDeleted; READ ONLY")
	boolean canBeDeleted;
	
	/**
	 * Holds the list reference as given, since neither the constructor nor the setter copies it.
	 * Changes to the caller's list therefore show through getColumnStatuses, and the field stays
	 * null unless it is set.
	 */
	@ApiModelProperty(position = 9, value = "SprintColumnCategoryData", example = "SprintColumnCategoryData")
	List <SprintColumnStatusData> columnStatuses;
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets only name; every other field keeps its default, meaning null strings and list, order 0
	 * and canBeDeleted false.
	 */
	public SprintColumnData(String name, Integer maxTopicsNb) {
		super();
		this.name = name;
	}
	
	
	
	

	
	/**
	 * Assigns all eight fields directly with no checks, so nulls pass through unchanged.
	 */
	public SprintColumnData(String id, String name, String color, int order, String sprintColumnCategoryId,
			String sprintColumnCategoryName, boolean canBeDeleted, List<SprintColumnStatusData> columnStatuses) {
		super();
		this.id = id;
		this.name = name;
		this.color = color;
		this.order = order;
		this.sprintColumnCategoryId = sprintColumnCategoryId;
		this.sprintColumnCategoryName = sprintColumnCategoryName;
		this.canBeDeleted = canBeDeleted;
		this.columnStatuses = columnStatuses;
	}

	public boolean isCanBeDeleted() {
		return canBeDeleted;
	}

	public void setCanBeDeleted(boolean canBeDeleted) {
		this.canBeDeleted = canBeDeleted;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Empty instance for setter-based filling, with the same defaults as the name-only constructor
	 * except that name is also null.
	 */
	public SprintColumnData() {
		super();
	}

	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}



	public String getSprintColumnCategoryId() {
		return sprintColumnCategoryId;
	}

	public void setSprintColumnCategoryId(String sprintColumnCategoryId) {
		this.sprintColumnCategoryId = sprintColumnCategoryId;
	}

	public String getSprintColumnCategoryName() {
		return sprintColumnCategoryName;
	}

	public void setSprintColumnCategoryName(String sprintColumnCategoryName) {
		this.sprintColumnCategoryName = sprintColumnCategoryName;
	}

	

	public List<SprintColumnStatusData> getColumnStatuses() {
		return columnStatuses;
	}

	public void setColumnStatuses(List<SprintColumnStatusData> columnStatuses) {
		this.columnStatuses = columnStatuses;
	}
	
	

}
