/*
 * Holder of one parsed query clause whose four values are set only by the constructor, since there
 * are no setters. The options list is kept by reference, so whoever built it can still change its
 * contents.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

import java.util.List;

/**
 * One parsed clause of a search query, e.g. "Status[STATUS_LIST]" IN ("Open", "Closed") gives
 * field name Status, field type STATUS_LIST, operator IN and options [Open, Closed].
 */
public class SearchQueryObject {
	private String fieldName;
	private String fieldType;
	/**
	 * The query token of a SearchOperators constant: "=", "IN" or "CONTAINS".
	 */
	private String operator;
	private List<String> options;

	public SearchQueryObject(String fieldName, String fieldType, String operator, List<String> options) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.operator = operator;
		this.options = options;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this clause.
	 */
	public List<String> getOptions() {
		return options;
	}
}
