/*
 * Carries a topic list view as its id plus a list of TopicListViewColumnData in column order.
 * Swagger marks id as read-only, so the API documents it as reported to clients rather than
 * accepted from them.
 */
package com.ralvetro.qacoverage.rest.topic.list.view.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicListViewData", description = "Topic List View Data Model")
public class TopicListViewData {
	 @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
	    String id ;
	@ApiModelProperty(position = 2, value = "columns", example = "columns")
	List<TopicListViewColumnData> columns ;


	/**
	 * Constructor
	 * @param  id
	 * @param  columns
	 */
	public TopicListViewData(String id, List<TopicListViewColumnData> columns) {
		this.id = id;
		// Stores the given list reference itself, so later changes to that list show through
		// getColumns; a null list is kept as null.
		this.columns=columns;
	}

	/**
	 * Default constructor
	 */
	public  TopicListViewData() {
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
	/**
	 * getter
	 * @return columns
	 */
	public List<TopicListViewColumnData> getColumns() {
		return columns;
	}
	/**
	 * setter
	 * @param  columns
	 */
	public void setColumns(List<TopicListViewColumnData> columns) {
		this.columns= columns;
	}
	
}
