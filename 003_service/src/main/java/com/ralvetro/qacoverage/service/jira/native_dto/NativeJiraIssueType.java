/*
 * Binds a Jira issue type, both when reading one and when referencing one in a new issue. Only the
 * four fields below are kept, and any other property is dropped on reading.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Jira issue type, as listed by createmeta and as fields.issuetype of an issue. subtask stays
 * null when absent, so it is not sent when the type is only referenced by id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraIssueType {

	private String id;
	private String name;
	private String iconUrl;
	/**
	 * A boxed Boolean rather than a boolean, so an absent flag and false stay distinct.
	 */
	private Boolean subtask;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Boolean getSubtask() {
		return subtask;
	}

	public void setSubtask(Boolean subtask) {
		this.subtask = subtask;
	}

}
