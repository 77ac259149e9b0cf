/*
 * Binds the id, name and icon URL of an issue's priority. Other properties are ignored, and any
 * field Jira leaves out stays null.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The priority of a Jira issue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraPriority {

	private String id;
	private String name;
	private String iconUrl;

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

}
