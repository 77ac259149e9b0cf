/*
 * Holds the id and name of one sprint column category as two strings for the client.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

/**
 * A sprint column category a column may take: its id and name.
 */
public class SprintColumnCategoryData {

	/**
	 * READ_ONLY only changes the API docs; the public setters still write both fields, so a
	 * request body can fill them.
	 */
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;

	@ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "name ; READ ONLY", example = "name ; READ ONLY")
	String name;

	public SprintColumnCategoryData(String id, String name) {
		// super() calls Object's constructor and has no effect here.
		super();
		this.id = id;
		this.name = name;
	}

	public SprintColumnCategoryData() {
		super();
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
