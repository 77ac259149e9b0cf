/*
 * Describes one field placed on a topic screen: its placement id, the referenced field id, title
 * and type, whether it is required and visible, its order, and a list of field values. It is the
 * leaf of the screen layout; TopicScreenRowContainerData holds these in its children list. The
 * full constructor fills all eight values; the four-argument one fills only the placement values
 * and leaves the descriptive ones empty.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldValueData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicScreenFieldData", description = " Topic Screen Field Data Model")
public class TopicScreenFieldData {

	/**
	 * Separate from fieldId: one identifies this placement, the other the field it shows.
	 */
	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "UUID ", example = "UUID")
	String fieldId;

	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fieldTitle ;  READ_ONLY ", example = "field Title ;  READ_ONLY")
	String fieldTitle;

	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fieldType ;  READ_ONLY ", example = "field Type ;  READ_ONLY")
	String fieldType;

	/**
	 * Under JavaBeans naming, the accessors isRequired and setRequired describe a property called
	 * required, not isRequired; the same holds for isVisible and setVisible.
	 */
	@ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "isRequired ;  READ_ONLY ", example = "isRequired;  READ_ONLY")
	boolean isRequired;

	/**
	 * An int with no range check, so 0 is both a valid value and the default of an unfilled
	 * object.
	 */
	@ApiModelProperty(position = 6, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY ", example = "order ;  READ_ONLY")
	int order;

	@ApiModelProperty(position = 7, value = "isVisible ", example = "isVisible ")
	boolean isVisible;

	@ApiModelProperty(position = 8, value = "topicFieldListValues", example = "topicFieldListValues")
	List<TopicFieldValueData> topicFieldListValues;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public List<TopicFieldValueData> getTopicFieldListValues() {
		return topicFieldListValues;
	}

	public void setTopicFieldListValues(List<TopicFieldValueData> topicFieldListValues) {
		this.topicFieldListValues = topicFieldListValues;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldTitle() {
		return fieldTitle;
	}

	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Argument order is id, fieldId, fieldTitle, fieldType, isRequired, order, isVisible,
	 * topicFieldListValues. The two booleans are separated by order, so swapping them still
	 * compiles.
	 */
	public TopicScreenFieldData(String id, String fieldId, String fieldTitle, String fieldType, boolean isRequired,
			int order, boolean isVisible, List<TopicFieldValueData> topicFieldListValues) {
		super();
		this.id = id;
		this.fieldId = fieldId;
		this.fieldTitle = fieldTitle;
		this.fieldType = fieldType;
		this.isRequired = isRequired;
		this.order = order;
		this.isVisible = isVisible;
		this.topicFieldListValues = topicFieldListValues;
	}

	/**
	 * isRequired and isVisible start false, order 0, and the rest null.
	 */
	public TopicScreenFieldData() {
		super();
	}

	/**
	 * Puts topicFieldId into fieldId. fieldTitle, fieldType and topicFieldListValues stay null and
	 * isRequired stays false, so a reader must fill them before showing the field.
	 */
	public TopicScreenFieldData(String id, String topicFieldId, int order, boolean isVisible) {
		super();
		this.id = id;
		this.fieldId = topicFieldId;
		this.isVisible = isVisible;
		this.order = order;
	}

}
