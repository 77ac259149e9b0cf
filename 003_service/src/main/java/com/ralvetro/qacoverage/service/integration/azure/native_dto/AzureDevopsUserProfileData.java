/*
 * Jackson target for the profile response, keeping only id and dropping every other key.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The connected user's Azure DevOps profile; id is the profile id used to look up the user
 * descriptor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsUserProfileData {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
