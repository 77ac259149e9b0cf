/*
 * Describes one dashboard member: the user's id, full name, avatar path and whether that user owns
 * the dashboard. Name and avatar path are marked read-only in the API model, while the id and
 * owner flag carry no access mode.
 */
package com.ralvetro.qacoverage.rest.dashboard.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DashboardUserData", description = "Dashboard User Data Model")
public class DashboardUserData {

	@ApiModelProperty(position = 1, value = "userId", example = "userId :UUID ")
	String userId;

	@ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "userFullName ; READ ONLY", example = "userFullName ; READ ONLY ")
	String userFullName;
	
	/**
	 * Position 3 is not used, so the properties are ordered 1, 2, 4 and 5 in the model.
	 */
	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "userAvatarPath ; READ ONLY", example = "userAvatarPath ; READ ONLY ")
	String userAvatarPath;

	@ApiModelProperty(position = 5, value = "isOwner", example = "isOwner; READ ONLY")
	boolean isOwner;

	/**
	 * This is the only constructor, so building an instance needs all four values; Java supplies
	 * no no-argument constructor here.
	 */
	public DashboardUserData(String userId, String userFullName, String userAvatarPath, boolean isOwner) {
		super();
		this.userId = userId;
		this.userFullName = userFullName;
		this.userAvatarPath = userAvatarPath;
		this.isOwner = isOwner;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getUserAvatarPath() {
		return userAvatarPath;
	}

	public void setUserAvatarPath(String userAvatarPath) {
		this.userAvatarPath = userAvatarPath;
	}

	/**
	 * Under JavaBeans naming, isOwner() and setOwner() expose a boolean property called owner
	 * rather than isOwner.
	 */
	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

}
