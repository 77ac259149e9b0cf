/*
 * Serialized as the body of a JQL search, and built in one step through the constructor. startAt
 * is a zero-based offset; for example, startAt 100 with maxResults 50 asks for the third page of
 * 50.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

/**
 * Body of a JQL issue search: the offset of the first issue, the page size and the query.
 */
public class JqlIssueSearchCriteria {

	private int startAt;
	private int maxResults;
	private String jql;

	public JqlIssueSearchCriteria(int startAt, int maxResults, String jql) {
		this.startAt = startAt;
		this.maxResults = maxResults;
		this.jql = jql;
	}

	public int getStartAt() {
		return startAt;
	}

	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

}
