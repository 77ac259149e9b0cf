/*
 * Jackson target for a single project, shared by the project list, the single-project response and
 * a process's nested project list. Unknown keys are ignored at both levels, so only id, name, url,
 * defaultTeamImageUrl and the default team's id are kept.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An Azure DevOps project, from the project endpoints or a process's project list. url and
 * defaultTeamImageUrl are set by our service from the server URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsProjectNativeDTO {

	private String id;
	private String name;
	private String url;
	private String defaultTeamImageUrl;
	/**
	 * Null when the response has no defaultTeam, so getDefaultTeam() must be checked before its id
	 * is read.
	 */
	private AzureDevopsTeamRef defaultTeam;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDefaultTeamImageUrl() {
		return defaultTeamImageUrl;
	}

	public void setDefaultTeamImageUrl(String defaultTeamImageUrl) {
		this.defaultTeamImageUrl = defaultTeamImageUrl;
	}

	public AzureDevopsTeamRef getDefaultTeam() {
		return defaultTeam;
	}

	public void setDefaultTeam(AzureDevopsTeamRef defaultTeam) {
		this.defaultTeam = defaultTeam;
	}

	/**
	 * Reference to a team (the project's default team).
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AzureDevopsTeamRef {

		/**
		 * Only the team id is bound; the team's other keys are dropped.
		 */
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

	}

}
