/*
 * One JSON Patch entry for creating a work item, serialised by Jackson through its getters. op is
 * fixed and has no setter, and path and value come only from the constructor, so an entry never
 * changes after it is built.
 */
package com.ralvetro.qacoverage.service.integration.azure.native_dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One JSON Patch operation of a work item creation: always "add" of value at path, e.g.
 * "/fields/System.Title".
 */
public class AzureDevOpsNativeWorkItemField {

	private String op = "add";
	private String path;
	private Object value;

	public AzureDevOpsNativeWorkItemField(String path, Object value) {
		this.path = path;
		this.value = value;
	}

	public String getOp() {
		return op;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Written even when null, since an "add" operation needs a value.
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public Object getValue() {
		return value;
	}

}
