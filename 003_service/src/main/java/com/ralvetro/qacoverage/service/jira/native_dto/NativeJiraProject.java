/*
 * Binds a Jira project, keeping its identity, type, avatars and lead. NativeJiraProjectData copies
 * it into a flat form, reducing the lead to a display name.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A Jira project as returned by the project endpoints, and as fields.project of an issue.
 * lead is only filled when the request expands it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraProject {

	/**
	 * Boxed Long, so an absent id stays null.
	 */
	private Long id;
	private String key;
	private String name;
	private String projectTypeKey;
	private Map<String, String> avatarUrls;
	/**
	 * A NativeJiraReporter, since a lead is a Jira user just as a reporter is.
	 */
	private NativeJiraReporter lead;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProjectTypeKey() {
		return projectTypeKey;
	}

	public void setProjectTypeKey(String projectTypeKey) {
		this.projectTypeKey = projectTypeKey;
	}

	public Map<String, String> getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(Map<String, String> avatarUrls) {
		this.avatarUrls = avatarUrls;
	}

	public NativeJiraReporter getLead() {
		return lead;
	}

	public void setLead(NativeJiraReporter lead) {
		this.lead = lead;
	}

}
