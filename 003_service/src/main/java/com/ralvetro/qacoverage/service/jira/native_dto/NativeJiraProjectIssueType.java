/*
 * Wraps a list of project entries, each holding its own list of issue types; null until
 * setProjects runs.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.List;

public class NativeJiraProjectIssueType {

	List<NativeJiraProjectIssueTypeData> projects;

	public List<NativeJiraProjectIssueTypeData> getProjects() {
		return projects;
	}

	public void setProjects(List<NativeJiraProjectIssueTypeData> projects) {
		this.projects = projects;
	}

}
