/*
 * Carries the id of an ordering together with a direction string, which the Swagger example gives
 * as DESC or ASC; nothing here restricts its value.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicOrderData {
	
	@ApiModelProperty(position = 1, value = "id", example = "id")
	String id;
	
	@ApiModelProperty(position = 2, value = "orderDirection", example = "DESC ; ASC")
	String orderDirection;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderDirection() {
		return orderDirection;
	}

	public void setOrderDirection(String orderDirection) {
		this.orderDirection = orderDirection;
	}

	public TopicOrderData(String id, String orderDirection) {
		super();
		this.id = id;
		this.orderDirection = orderDirection;
	}

	public TopicOrderData() {
		super();
	}

	/**
	 * Sets only the direction; for example, new TopicOrderData("ASC") leaves id null.
	 */
	public TopicOrderData(String orderDirection) {
		super();
		this.orderDirection = orderDirection;
	}

	
	
}
