/*
 * Carries a dashboard's id, name, key, description, member list and gadget list, with Swagger
 * annotations that document each property for the generated API model. The constructors fill only
 * some fields, and gadgets is set only through its setter. Any list that no constructor or setter
 * assigns stays null, not empty.
 */
package com.ralvetro.qacoverage.rest.dashboard.dto;

import com.ralvetro.qacoverage.rest.gadget.dto.GadgetData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="DashboardData", description="Dashboard Data Model")
public class DashboardData {
	
	/**
	 * Shown as read-only in the API model, so clients see it as assigned by the server; this class
	 * itself does not stop setId from changing it.
	 */
	@ApiModelProperty(position=1,
			accessMode=ApiModelProperty.AccessMode.READ_ONLY,
			value="id : UUID ; READ ONLY",
			example="UUID ; READ ONLY")
	String id;
	
	@ApiModelProperty(position=2,
			value="name",
			example="name")
	String name;
	
	@ApiModelProperty(position=3,
			value="key",
			example="key")
	String key;
	
	@ApiModelProperty(position=4,
			value="description",
			example="description")
	String description;

	@ApiModelProperty(position=5,
	 		value="users",
	 		example="[{<userData>},{<userData>}]")
	List<DashboardUserData> users;
	
	@ApiModelProperty(position=6,
	 		value="gadgets",
	 		example="[{<gadgetData>},{<gadgetData>}]")
	List<GadgetData> gadgets;
	
	/**
	 * Takes description before key, which differs from the field order, so callers must pass
	 * arguments in this order; users and gadgets stay null.
	 */
	public DashboardData(String id, String name, String description, String key) {
		super();
		this.id = id;
		this.name = name;
		this.key = key;
		this.description = description;
	}
	

	/**
	 * Stores the caller's list reference directly, so later changes to that list show through
	 * getUsers; gadgets stays null.
	 */
	public DashboardData(String id, String name, String description, String key, List<DashboardUserData> users) {
		super();
		this.id = id;
		this.name = name;
		this.key = key;
		this.description = description;
		this.users = users;
	}


	/**
	 * Leaves every field null until the setters fill them.
	 */
	public DashboardData() {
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
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<DashboardUserData> getUsers() {
		return users;
	}
	public void setUsers(List<DashboardUserData> users) {
		this.users = users;
	}
	public List<GadgetData> getGadgets() {
		return gadgets;
	}
	public void setGadgets(List<GadgetData> gadgets) {
		this.gadgets = gadgets;
	}
}
