/*
 * Holds one column of a topic list view: the column's own id, the topic field it shows, that
 * field's title and type, its position and whether it is a default field. Swagger annotations
 * describe each property for the API docs. Instances are filled through one of the constructors or
 * the setters, and a list of them makes up the columns of TopicListViewData.
 */
package com.ralvetro.qacoverage.rest.topic.list.view.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TopicListViewColumnData", description = "Topic List view Column Data Model")
public class TopicListViewColumnData {
	/**
	 * The column's own identifier, separate from fieldId, which names the topic field the column
	 * shows.
	 */
	@ApiModelProperty(position = 1, value = "UUID ", example = "UUID")
	String id ;
	@ApiModelProperty(position = 2, value = "UUID ", example = "UUID")
	String fieldId ;
	@ApiModelProperty(position = 3, value = "fieldTitle ", example = "fieldTitle")
	String fieldTitle ;
	@ApiModelProperty(position = 4, value = "fieldType ", example = "fieldType  ")
	String fieldType ;
	@ApiModelProperty(position = 5, value = "fieldOrder ", example = "fieldOrder  ")
	Integer fieldOrder ;
	@ApiModelProperty(position = 6, value = "isDefaultField ", example = "isDefaultField  ")
	Boolean isDefaultField ;




    /**
	 * Constructor
	 * @param  fieldId
	 * @param  fieldTitle
	 * @param  fieldType
	 * @param  fieldOrder
	 * @param  isDefaultField
	 */
	public TopicListViewColumnData(String fieldId,String fieldTitle,String fieldType, Integer fieldOrder, boolean isDefaultField) {
		// Leaves id null for a column that has no stored identity yet. The primitive boolean
		// argument is boxed into the Boolean field, so an object built here never holds a null
		// flag.
		this.fieldId=fieldId;
		this.fieldTitle=fieldTitle;
		this.fieldType=fieldType;
		this.fieldOrder = fieldOrder;
		this.isDefaultField = isDefaultField;
	}
	/**
	 * Constructor
	 * @param  id
	 * @param  fieldId
	 * @param  fieldTitle
	 * @param  fieldType
	 * @param  fieldOrder
	 * @param  isDefaultField
	 */
	public TopicListViewColumnData(String id,String fieldId,String fieldTitle,String fieldType, Integer fieldOrder, boolean isDefaultField){
		// Same as the other constructor, but also sets the column's id.
		this.id = id;
		this.fieldId=fieldId;
		this.fieldTitle=fieldTitle;
		this.fieldType=fieldType;
		this.fieldOrder = fieldOrder;
		this.isDefaultField = isDefaultField;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * Default constructor
	 */
	public  TopicListViewColumnData() {
	}
	/**
	 * getter
	 * @return id
	 */
	public String getId() {
		return id;
	}
	/**
	 * setter
	 * @param   id
	 */
	public void setId(String id) {
		this.id= id;
	}
	
	public String getFieldTitle() {
		return fieldTitle;
	}
	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}
	/**
	 * getter
	 * @return fieldType
	 */
	public String getFieldType() {
		return fieldType;
	}
	/**
	 * setter
	 * @param   fieldType
	 */
	public void setFieldType(String fieldType) {
		this.fieldType= fieldType;
	}
	
	/**
	 * getter
	 * @return fieldOrder
	 */
	public Integer getFieldOrder() {
		return fieldOrder;
	}
	/**
	 * setter
	 * @param   fieldOrder
	 */
	public void setFieldOrder(Integer fieldOrder) {
		this.fieldOrder= fieldOrder;
	}
	
	/**
	 * getter
	 * @return isDefaultField
	 */
	public Boolean isDefaultField() {
		// Returns the boxed field, which stays null after the no-argument constructor until
		// setDefaultField is called; unboxing it to a boolean in that state throws
		// NullPointerException.
		return isDefaultField;
	}
	/**
	 * setter
	 * @param   isDefaultField
	 */
	public void setDefaultField(boolean isDefaultField) {
		this.isDefaultField= isDefaultField;
	}
}
