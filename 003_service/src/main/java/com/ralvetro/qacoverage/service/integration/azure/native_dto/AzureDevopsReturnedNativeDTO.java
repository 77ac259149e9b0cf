/*
 * Jackson target for the response to a work item creation, keeping only id, revision, fields and
 * url.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The work item Azure returns after creating one. fields is kept as sent, keyed by reference
 * name (e.g. "System.Title").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsReturnedNativeDTO {

	private Integer id;
	/**
	 * Boxed, so a missing rev stays null instead of becoming 0.
	 */
	private Integer rev;
	/**
	 * Values are whatever Jackson builds for untyped JSON: strings, numbers, booleans, maps or
	 * lists.
	 */
	private Map<String, Object> fields;
	private String url;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getRev() {
		return rev;
	}

	public void setRev(Integer rev) {
		this.rev = rev;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
