/*
 * Search operators; toString returns the query token, such as = for EQUAL, not the constant name.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

public enum SearchOperators {
	EQUAL("="),
	IN("IN"),
	CONTAINS("CONTAINS");
	private String value;

	private SearchOperators(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

}
