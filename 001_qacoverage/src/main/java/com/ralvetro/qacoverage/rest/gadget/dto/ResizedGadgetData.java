/*
 * Carries a gadget id together with its new size after a resize on the dashboard.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * New height and width of one gadget, in grid units.
 */
@ApiModel(value="ResizedGadgetData",description="Resized Gadget Data Model")
public class ResizedGadgetData {
	@ApiModelProperty(position=1, value="id : UUID", example="UUID")
	String id;
	@ApiModelProperty(position=2, value="h", example="2")
	int h;
	@ApiModelProperty(position=3, value="w", example="2")
	int w;

	/**
	 * Takes height before width; both are ints, so swapping them still compiles and silently
	 * transposes the size.
	 */
	public ResizedGadgetData(String id, int h, int w) {
		this.id = id;
		this.h = h;
		this.w = w;
	}

	public ResizedGadgetData() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}
}
