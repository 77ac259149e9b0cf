/*
 * Flattens a NativeJiraProject for listing. The constructor copies the scalar fields and the
 * avatar map, and reduces the optional lead object to its display name. There is no no-argument
 * constructor, so instances are built from a project, not read from JSON.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.Map;

/**
 * One entry of NativeJiraProjectsDataList, copied from a Jira project. leadName is the lead's
 * display name, or null when the project carries no lead.
 */
public class NativeJiraProjectData {

	private Long id;
	private String key;
	private String name;
	private String projectTypeKey;
	private Map<String, String> avatarUrls;
	private String leadName;

	/**
	 * project must be non-null.
	 */
	public NativeJiraProjectData(NativeJiraProject project) {
		this.id = project.getId();
		this.key = project.getKey();
		this.name = project.getName();
		this.projectTypeKey = project.getProjectTypeKey();
		// Assigns the same map reference, so a later change to the project's avatar map also shows
		// here.
		this.avatarUrls = project.getAvatarUrls();
		// A lead that is present but has no display name also gives null.
		this.leadName = (project.getLead() != null) ? project.getLead().getDisplayName() : null;
	}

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

	public String getLeadName() {
		return leadName;
	}

	public void setLeadName(String leadName) {
		this.leadName = leadName;
	}

}
