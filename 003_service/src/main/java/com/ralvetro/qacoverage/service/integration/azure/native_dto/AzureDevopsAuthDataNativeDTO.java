package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Azure DevOps OAuth token response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsAuthDataNativeDTO {

	/**
	 * The underscored names bind the JSON keys access_token and refresh_token through the setters;
	 * every other key in the response is dropped.
	 */
	private String access_token;
	private String refresh_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

}
