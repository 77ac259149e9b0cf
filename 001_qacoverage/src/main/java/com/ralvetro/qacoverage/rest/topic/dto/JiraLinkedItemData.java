/*
 * Describes a link between topics identified by a Long, with the link type's title and colour and
 * the category on the linker and linked sides. Apart from the id type, it mirrors
 * AzureLinkedItemData in the same package field for field.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

public class JiraLinkedItemData {
	/**
	 * Boxed Long, so it is null after the no-argument constructor, and unboxing it to long then
	 * throws NullPointerException.
	 */
	@ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	Long id;	
	@ApiModelProperty(position = 2, value = "topicLinkTypeColor", example = "topicLinkTypeColor")
	String topicLinkTypeColor;
	@ApiModelProperty(position = 3, value = "linkerTopicCategory", example = "linkerTopicCategory")
	String linkerTopicCategory;
	@ApiModelProperty(position = 4, value = "linkedTopicCategory", example = "linkedTopicCategory")
	String linkedTopicCategory;
	@ApiModelProperty(position = 5, value = "topicLinkTypeTitle", example = "topicLinkTypeTitle")
	String topicLinkTypeTitle;
	/**
	 * Order is id, colour, linker category, linked category, then title. The four Strings can be
	 * swapped without a compile error.
	 */
	public JiraLinkedItemData(Long id, String topicLinkTypeColor, String linkerTopicCategory,
			String linkedTopicCategory, String topicLinkTypeTitle) {
		super();
		this.id = id;
		this.topicLinkTypeColor = topicLinkTypeColor;
		this.linkerTopicCategory = linkerTopicCategory;
		this.linkedTopicCategory = linkedTopicCategory;
		this.topicLinkTypeTitle = topicLinkTypeTitle;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getLinkerTopicCategory() {
		return linkerTopicCategory;
	}
	
	public String getTopicLinkTypeTitle() {
		return topicLinkTypeTitle;
	}
	public void setTopicLinkTypeTitle(String topicLinkTypeTitle) {
		this.topicLinkTypeTitle = topicLinkTypeTitle;
	}
	public void setLinkerTopicCategory(String linkerTopicCategory) {
		this.linkerTopicCategory = linkerTopicCategory;
	}
	public String getLinkedTopicCategory() {
		return linkedTopicCategory;
	}
	public void setLinkedTopicCategory(String linkedTopicCategory) {
		this.linkedTopicCategory = linkedTopicCategory;
	}
	public String getTopicLinkTypeColor() {
		return topicLinkTypeColor;
	}
	public void setTopicLinkTypeColor(String topicLinkTypeColor) {
		this.topicLinkTypeColor = topicLinkTypeColor;
	}
	/**
	 * Leaves every field null.
	 */
	public JiraLinkedItemData() {
		super();
	}
	
	
}
