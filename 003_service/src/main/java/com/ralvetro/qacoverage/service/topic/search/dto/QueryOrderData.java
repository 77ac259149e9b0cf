/*
 * Mutable holder of a search's sort field and direction. It is filled either by the no-argument
 * constructor plus setters or in one step by the two-argument constructor, and values are kept as
 * given, case included.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

/**
 * Sort order of a search: field is CREATED_AT, TC_ORDER or TOPIC_KEY, direction ASC or DESC. The
 * controller checks the values; nothing here does.
 */
public class QueryOrderData {
	private String field;
	private String direction;

	public QueryOrderData() {
	}

	/**
	 * Stores both strings unchanged and accepts null for either.
	 */
	public QueryOrderData(String field, String direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
