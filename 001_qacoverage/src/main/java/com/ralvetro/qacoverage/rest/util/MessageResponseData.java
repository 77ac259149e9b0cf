/*
 * Swagger-documented bean wrapping one status message string, with a no-argument constructor and
 * setter for reflective construction and a one-argument constructor for direct use.
 */
package com.ralvetro.qacoverage.rest.util;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MessageResponseData", description = "Message Response Data")
public class MessageResponseData {

	@ApiModelProperty(value = "Status Message", required = true, example = "success message")
	String statusMessage;

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public MessageResponseData(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public MessageResponseData() {
		super();
	}

}
