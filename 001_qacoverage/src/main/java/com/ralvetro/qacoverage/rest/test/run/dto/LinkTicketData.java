/*
 * Holds a request listing string ticket identifiers plus a link type identifier string, filled
 * either through the one-argument constructor or by a binder through the empty constructor and
 * setters.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LinkTicketData {

	@ApiModelProperty(position = 1, value = "ticketIds", example = "ticketIds")
	List<String> ticketIds;

	@ApiModelProperty(position = 1, value = "UUID", example = "UUID")
	String topicLinkTypeId;

	/**
	 * Sets only the identifiers, so topicLinkTypeId stays null until its setter is called.
	 */
	public LinkTicketData(List<String> ticketIds) {
		this.ticketIds = ticketIds;
	}

	public String getTopicLinkTypeId() {
		return topicLinkTypeId;
	}

	public void setTopicLinkTypeId(String topicLinkTypeId) {
		this.topicLinkTypeId = topicLinkTypeId;
	}

	public List<String> getTicketIds() {
		return ticketIds;
	}

	public void setTicketIds(List<String> ticketIds) {
		this.ticketIds = ticketIds;
	}

	public LinkTicketData() {
	}

}
