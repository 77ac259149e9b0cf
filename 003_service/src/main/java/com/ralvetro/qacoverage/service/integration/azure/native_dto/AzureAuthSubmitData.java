/*
 * Immutable holder for the five OAuth form parameters of an Azure DevOps token request. Values are
 * set once through the constructor and then only read back through the getters.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

/**
 * Form body of an Azure DevOps OAuth token request. The form encoder writes each field under its
 * own name, so the names are the OAuth parameter names.
 */
public class AzureAuthSubmitData {

	private String grant_type;
	private String client_assertion_type;
	private String redirect_uri;
	private String assertion;
	private String client_assertion;

	/**
	 * assertion is the refresh token (or authorization code) being exchanged.
	 */
	public AzureAuthSubmitData(String grant_type, String client_assertion_type, String redirect_uri,
			String assertion, String client_assertion) {
		this.grant_type = grant_type;
		this.client_assertion_type = client_assertion_type;
		this.redirect_uri = redirect_uri;
		this.assertion = assertion;
		this.client_assertion = client_assertion;
	}

	/**
	 * The getter names keep the underscores, so a bean-based encoder derives property names
	 * identical to the field names.
	 */
	public String getGrant_type() {
		return grant_type;
	}

	public String getClient_assertion_type() {
		return client_assertion_type;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public String getAssertion() {
		return assertion;
	}

	public String getClient_assertion() {
		return client_assertion;
	}

}
