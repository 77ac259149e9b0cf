/*
 * Carries one gadget's id and its new x and y after a drag, bound from the request body.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * New grid position of one gadget, as sent by the dashboard when gadgets are moved.
 */
@ApiModel(value="MovedGadgetData",description="Moved Gadget Data Model")
public class MovedGadgetData {
	/**
	 * UUID of the gadget as text; it is not parsed here, so a malformed id passes through this
	 * class.
	 */
	@ApiModelProperty(position=1, value="id : UUID", example="UUID")
	String id;
	@ApiModelProperty(position=2, value="x", example="0")
	int x;
	@ApiModelProperty(position=3, value="y", example="0")
	int y;

	public MovedGadgetData(String id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}

	public MovedGadgetData() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
