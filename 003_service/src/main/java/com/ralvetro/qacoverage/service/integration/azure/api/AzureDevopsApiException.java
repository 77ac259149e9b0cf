/*
 * Checked exception that carries a list of error messages and an HTTP status alongside the usual
 * message. getMessage prefers the joined list over the exception's own message.
 */
package com.ralvetro.qacoverage.service.integration.azure.api;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * A failed Azure DevOps call, with the error message names and the HTTP status our API answers
 * with.
 */
public class AzureDevopsApiException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null after the no-argument constructor, and getMessage then falls back.
	 */
	private List<String> errorMessages;
	private HttpStatus status;

	public AzureDevopsApiException() {
		super();
	}

	public AzureDevopsApiException(List<String> errorMessages, HttpStatus status) {
		super();
		// The list is stored as passed, not copied, so later changes to it show up in getMessage.
		this.errorMessages = errorMessages;
		this.status = status;
	}

	/**
	 * The error messages joined with ", ", or the plain exception message when there are none.
	 */
	@Override
	public String getMessage() {
		// An empty list also falls back: ["A", "B"] gives "A, B", while [] gives the superclass
		// message, which both constructors leave null.
		if (errorMessages != null && !errorMessages.isEmpty()) {
			return String.join(", ", errorMessages);
		}
		return super.getMessage();
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public void setStatus(HttpStatus status) {
		this.status = status;
	}

}
