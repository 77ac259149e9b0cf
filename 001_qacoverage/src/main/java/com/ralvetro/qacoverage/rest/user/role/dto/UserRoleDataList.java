/*
 * Swagger-documented bean pairing a count with a list of UserRoleData, built either empty through
 * the no-argument constructor and setters or in one step through the two-argument constructor.
 */
package com.ralvetro.qacoverage.rest.user.role.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "UserRoleDataList", description = "User Role Data List Model")
public class UserRoleDataList {
	/**
	 * Stored apart from roles; nothing here keeps it equal to roles.size().
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;
	@ApiModelProperty(position = 2, value = "roles", example = "roles")
	List<UserRoleData> roles;

	public UserRoleDataList() {
		super();
	}
	
	public UserRoleDataList(int total, List<UserRoleData> roles) {
		super();
		this.total = total;
		this.roles = roles;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<UserRoleData> getRoles() {
		return roles;
	}

	public void setRoles(List<UserRoleData> roles) {
		this.roles = roles;
	}

	

}
