/*
 * Carries a role through the REST API as a mutable bean. Its privileges are nested PrivilegeData
 * items, each named in requests and given an id in responses. The bean is built through setters or
 * the six-argument constructor, whose parameters follow the documented positions.
 */
package com.ralvetro.qacoverage.rest.user.role.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * An account role or a project role with its privileges. In requests only id (edit), name,
 * accountName and the privilege names are read; createdAt and usersNumber are filled in responses.
 */
@ApiModel(value = "UserRoleData", description = "User Role Data Model")
public class UserRoleData {
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
	String id;
	@ApiModelProperty(position = 2, value = "name", example = "name")
	String name;
	@ApiModelProperty(position = 3, value = "accountName", example = "accountName")
	String accountName;
	/**
	 * A formatted String in the documented pattern yyyy-MM-dd HH:mm:ss, not a date type.
	 */
	@ApiModelProperty(position = 4, value = "createdAt ; READ ONLY", example = "yyyy-MM-dd HH:mm:ss")
	String createdAt;
	/**
	 * The list is held by reference, not copied. It may be null when a body omits it.
	 */
	@ApiModelProperty(position = 5, value = "privileges", example = "privileges")
	List<PrivilegeData> privileges;
	/**
	 * This is a primitive int, so a role built without a count, or a request body, reads 0.
	 */
	@ApiModelProperty(position = 6, value = "usersNumber ; READ ONLY", example = "usersNumber")
	int usersNumber;

	public UserRoleData() {
		super();
	}

	/**
	 * Stores the privilege list reference as given.
	 */
	public UserRoleData(String id, String name, String accountName, String createdAt, List<PrivilegeData> privileges,
			int usersNumber) {
		super();
		this.id = id;
		this.name = name;
		this.accountName = accountName;
		this.createdAt = createdAt;
		this.privileges = privileges;
		this.usersNumber = usersNumber;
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

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Returns the held list itself, so a caller who adds to it changes this role's privileges.
	 */
	public List<PrivilegeData> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(List<PrivilegeData> privileges) {
		this.privileges = privileges;
	}

	public int getUsersNumber() {
		return usersNumber;
	}

	public void setUsersNumber(int usersNumber) {
		this.usersNumber = usersNumber;
	}

}
