/*
 * Models one inline node of a Jira rich-text description. Jackson reads nodes through the
 * no-argument constructor and setters, while code that builds a description uses the text
 * constructor, which fixes the node type.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One inline node of a description paragraph; built nodes are of type "text".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeDescriptionContent {

	private String type;
	private String text;

	public NativeDescriptionContent() {
		super();
	}

	public NativeDescriptionContent(String text) {
		this.type = "text";
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
