/*
 * Describes a user by id, full name and avatar path for the API's documented model. Swagger
 * annotations order these properties and mark the name and avatar as read-only.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value="GadgetUserData",description="Gadget User Data Model")
public class GadgetUserData {
	@ApiModelProperty(
			position=1,
			value="userId",
			example="userId :UUID "
			)
	String userId;
	/**
	 * READ_ONLY shapes only the documented model; the setters below can still change this field in
	 * Java.
	 */
	@ApiModelProperty(
			position=2,
			accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="userFullName ; READ ONLY",
			example="userFullName ; READ ONLY "
			)
	String userFullName;
	@ApiModelProperty(
			position=4,
			accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="userAvatarPath ; READ ONLY",
			example="userAvatarPath ; READ ONLY "
			)
	String userAvatarPath;

	/**
	 * The only constructor takes all three values, so each instance starts with every field set,
	 * and a null argument is stored as given.
	 */
	public GadgetUserData(String userId,String userFullName,String userAvatarPath) {
		this.userId=userId;
		this.userFullName=userFullName;
		this.userAvatarPath=userAvatarPath;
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
	
}
