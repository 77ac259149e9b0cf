/*
 * Binds an issue status together with its nested category. The category is a static nested class,
 * so Jackson can create it without an outer instance. Of the category, only key, name and colour
 * name are kept.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The status of a Jira issue and its category; the category's colorName (e.g. "blue-gray")
 * colours status graphs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeJiraStatus {

	private String id;
	private String name;
	/**
	 * Null when the response omits the category, so code that reads colorName must check for that
	 * first.
	 */
	private NativeJiraStatusCategory statusCategory;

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

	public NativeJiraStatusCategory getStatusCategory() {
		return statusCategory;
	}

	public void setStatusCategory(NativeJiraStatusCategory statusCategory) {
		this.statusCategory = statusCategory;
	}

	/**
	 * The status category (key such as "new", "indeterminate", "done").
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NativeJiraStatusCategory {

		private String key;
		private String name;
		private String colorName;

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

		public String getColorName() {
			return colorName;
		}

		public void setColorName(String colorName) {
			this.colorName = colorName;
		}

	}

}
