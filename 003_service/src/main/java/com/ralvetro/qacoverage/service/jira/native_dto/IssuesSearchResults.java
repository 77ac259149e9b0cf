/*
 * Receives one page of Jira's issue search. total counts every match, so more pages exist while
 * startAt plus the number of issues is below total. For example, startAt 50 with 50 issues and
 * total 120 means the next page starts at 100.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a JQL issue search. A new instance is an empty page: total 0 and no issues.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuesSearchResults {

	private int startAt;
	private int maxResults;
	private int total;
	/**
	 * Starts empty, so a response without issues yields an empty list.
	 */
	private List<NativeJiraIssue> issues = new ArrayList<>();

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

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<NativeJiraIssue> getIssues() {
		return issues;
	}

	public void setIssues(List<NativeJiraIssue> issues) {
		this.issues = issues;
	}

}
