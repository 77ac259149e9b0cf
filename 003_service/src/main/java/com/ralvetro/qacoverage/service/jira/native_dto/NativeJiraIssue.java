/*
 * Used both for issues read from Jira and for create requests sent by a client. Jackson fills it
 * from either source; when it is written out, id, key and fields are included and
 * requestDescription is left out.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Jira issue (id, key, fields). Also the body of an issue creation request, where
 * requestDescription carries plain text that the controller turns into fields.description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraIssue {

	/**
	 * Boxed, so an issue that has not been created yet carries a null id.
	 */
	private Long id;
	private String key;
	private NativeJiraFields fields;

	/**
	 * Read from incoming JSON only; never written out, so it is not sent to Jira.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String requestDescription;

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

	public NativeJiraFields getFields() {
		return fields;
	}

	public void setFields(NativeJiraFields fields) {
		this.fields = fields;
	}

	public String getRequestDescription() {
		return requestDescription;
	}

	public void setRequestDescription(String requestDescription) {
		this.requestDescription = requestDescription;
	}

}
