/*
 * Builds the description document Jira expects for an issue. The no-argument constructor sets the
 * fixed document header and an empty paragraph list, and the text constructor adds one paragraph
 * wrapping the text. Serialization writes type, version and content as they stand.
 */
package com.ralvetro.qacoverage.service.jira.native_dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue description as an Atlassian Document Format document: type "doc", version 1, and a
 * list of paragraphs.
 */
public class NativeJiraDescription {

	private String type;
	private int version;
	private List<NativeDescriptionContentContainer> content;

	public NativeJiraDescription() {
		this.type = "doc";
		this.version = 1;
		this.content = new ArrayList<>();
	}

	/**
	 * One paragraph holding text. Null or empty text gives an empty document, as ADF does not
	 * allow empty text nodes.
	 */
	public NativeJiraDescription(String text) {
		// Runs the no-argument constructor first, so type, version and an empty, modifiable list
		// are in place before any paragraph is added.
		this();
		if (text != null && !text.isEmpty()) {
			content.add(new NativeDescriptionContentContainer(text));
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<NativeDescriptionContentContainer> getContent() {
		return content;
	}

	public void setContent(List<NativeDescriptionContentContainer> content) {
		this.content = content;
	}

}
