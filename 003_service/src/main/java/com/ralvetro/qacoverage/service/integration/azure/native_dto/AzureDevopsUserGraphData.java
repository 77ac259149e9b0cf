/*
 * Jackson target for a graph user, keeping only the links map.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A graph user. _links maps link names (e.g. "avatar") to objects holding an "href".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevopsUserGraphData {

	/**
	 * The explicit name binds the JSON key _links directly. Each value is whatever Jackson builds
	 * for untyped JSON, such as a map for an object holding href.
	 */
	@JsonProperty("_links")
	private Map<String, Object> _links;

	public Map<String, Object> get_links() {
		return _links;
	}

	public void set_links(Map<String, Object> _links) {
		this._links = _links;
	}

}
