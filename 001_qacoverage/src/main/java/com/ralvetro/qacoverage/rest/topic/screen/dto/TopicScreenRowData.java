/*
 * Describes one row of a topic screen: an id, a layout name, an order and its list of row
 * containers. Each container in fields holds its own TopicScreenFieldData children, giving the
 * nesting row, container, field.
 */
package com.ralvetro.qacoverage.rest.topic.screen.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicScreenRowData", description = " Topic Screen Row Data Model")
public class TopicScreenRowData {

	@ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	String id;

	@ApiModelProperty(position = 2, value = "layoutName ", example = "layoutName")
	String layoutName;

	/**
	 * Documented at position 4 while fields is at 3, so the Swagger model lists fields before
	 * order even though order is declared first.
	 */
	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY ", example = "order ;  READ_ONLY")
	int order;
	
	/**
	 * Holds TopicScreenRowContainerData objects, not field data; the fields themselves sit one
	 * level down in each container's children.
	 */
	@ApiModelProperty(position = 3, value = "fields ", example = "fields")
	List<TopicScreenRowContainerData> fields;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * The list is stored by reference, so changes the caller makes to it later show through
	 * getFields.
	 */
	public TopicScreenRowData(String id, String layoutName, int order, List<TopicScreenRowContainerData> fields) {
		super();
		this.id = id;
		this.layoutName = layoutName;
		this.order = order;
		this.fields = fields;
	}

	public List<TopicScreenRowContainerData> getFields() {
		return fields;
	}

	public void setFields(List<TopicScreenRowContainerData> fields) {
		this.fields = fields;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	/**
	 * order starts at 0 and id, layoutName and fields start null.
	 */
	public TopicScreenRowData() {
		super();
	}
	
	

}
