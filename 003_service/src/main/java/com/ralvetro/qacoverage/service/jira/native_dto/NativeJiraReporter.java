/*
 * Binds a Jira user's account id, display name and avatar URLs. It is reused wherever a user
 * appears, such as NativeJiraProject's lead.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A Jira user: an issue reporter, a project lead or the connected user. avatarUrls is keyed by
 * size, e.g. "32x32".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraReporter {

	private String accountId;
	private String displayName;
	/**
	 * Null when the response carries no avatars.
	 */
	private Map<String, String> avatarUrls;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Map<String, String> getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(Map<String, String> avatarUrls) {
		this.avatarUrls = avatarUrls;
	}

}
