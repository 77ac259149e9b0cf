/*
 * Holds one paragraph block of a Jira description as a type string plus a list of content items.
 * Both constructors set the type to "paragraph". The text constructor also adds one content item
 * that wraps the given text, so the list then has exactly one entry.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.ArrayList;
import java.util.List;

public class NativeDescriptionContentContainer {

	private String type;
	/**
	 * Package-private, unlike type, though it has a getter and setter.
	 */
	List<NativeDescriptionContent> content;

	public NativeDescriptionContentContainer() {
		this.type = "paragraph";
		this.content = new ArrayList<>();
	}

	public NativeDescriptionContentContainer(String text) {
		this.type = "paragraph";
		this.content = new ArrayList<>();
		NativeDescriptionContent desc = new NativeDescriptionContent(text);
		content.add(desc);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<NativeDescriptionContent> getContent() {
		return content;
	}

	public void setContent(List<NativeDescriptionContent> content) {
		this.content = content;
	}

}
