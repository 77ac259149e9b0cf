/*
 * Carries a privilege by id and name as a mutable bean. It is filled through the empty constructor
 * and setters, or built in one call with the two-argument constructor.
 */
package com.ralvetro.qacoverage.rest.user.role.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One account or project privilege of a role. Requests need only the name; the id is filled in
 * responses.
 */
@ApiModel(value = "PrivilegeData", description = "Privilege Data Model")
public class PrivilegeData {
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;
	/**
	 * The name is the key a request relies on, as in the documented MANAGE_USERS, and it is not
	 * checked against known privileges here.
	 */
	@ApiModelProperty(position = 2, value = "name", example = "MANAGE_USERS")
	String name;

	public PrivilegeData() {
		super();
	}

	public PrivilegeData(String id, String name) {
		super();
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
