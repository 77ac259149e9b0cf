/*
 * Mutable holder that pairs a raw query string with an optional QueryOrderData. It does no parsing
 * or checking itself and keeps whatever the constructor or setters receive.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

/**
 * Body of a search request: the query text (parsed by SearchUtils.parseQuery) and its sort
 * order, e.g. {"query": "\"Status[STATUS_LIST]\" = \"Open\"", "order": {"field": "CREATED_AT",
 * "direction": "DESC"}}. order stays null when the body has none.
 */
public class QueryRequestData {
	private String query;
	private QueryOrderData order;

	public QueryRequestData() {
	}

	public QueryRequestData(String query, QueryOrderData order) {
		this.query = query;
		this.order = order;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public QueryOrderData getOrder() {
		return order;
	}

	/**
	 * Keeps a reference to the given object, so later changes to it show here.
	 */
	public void setOrder(QueryOrderData order) {
		this.order = order;
	}
}
