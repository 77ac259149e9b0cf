/*
 * Receives one page of Jira's project search. values holds this page only, while total counts
 * every match; for example, total 120 with 50 values means more pages follow.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of the Jira project search: total matching projects and this page's values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageBeanProject {

	private int total;
	/**
	 * Left null when the response has no values.
	 */
	private List<NativeJiraProject> values;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<NativeJiraProject> getValues() {
		return values;
	}

	public void setValues(List<NativeJiraProject> values) {
		this.values = values;
	}

}
