/*
 * Wraps a caller-supplied list of LinkedTicketData with a total count. Unlike the work-item and
 * issue lists, it does no mapping and keeps the given list reference. That list is null after the
 * empty constructor until it is set.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicDataList", description = "Topic Data List Model")
public class LinkedTicketsDataList {

	/**
	 * Not checked against the list size.
	 */
	@ApiModelProperty(position = 1, value = "total", example = "total")
	int total;

	@ApiModelProperty(position = 2, value = "tickets", example = "tickets")
	List<LinkedTicketData> linkedTicketData;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public LinkedTicketsDataList(int total, List<LinkedTicketData> linkedTicketData) {
		this.total = total;
		this.linkedTicketData = linkedTicketData;
	}

	public List<LinkedTicketData> getLinkedTicketData() {
		return linkedTicketData;
	}

	public void setLinkedTicketData(List<LinkedTicketData> linkedTicketData) {
		this.linkedTicketData = linkedTicketData;
	}

	public LinkedTicketsDataList() {
	}

}
