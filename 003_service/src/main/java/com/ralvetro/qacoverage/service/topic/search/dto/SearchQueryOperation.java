/*
 * Holds the conditions of one OR group of a parsed query, in the order add was called; the setter
 * replaces the list reference rather than copying it.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryOperation {
	private List<SearchQueryObject> searchQueryObjects = new ArrayList<SearchQueryObject>();

	public List<SearchQueryObject> getSearchQueryObjects() {
		return searchQueryObjects;
	}

	public void setSearchQueryObjects(List<SearchQueryObject> searchQueryObjects) {
		this.searchQueryObjects = searchQueryObjects;
	}

	public void add (SearchQueryObject searchObject) {
		searchQueryObjects.add(searchObject);
	}
}
