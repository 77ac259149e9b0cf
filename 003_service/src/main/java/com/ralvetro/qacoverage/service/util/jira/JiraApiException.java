/*
 * Checked exception that carries Jira's error messages and the HTTP status to report. Jackson can
 * build it from a Jira error body through the no-argument constructor and setters, while the
 * two-argument constructor builds it in code with the message derived from the list.
 */
package com.ralvetro.qacoverage.service.util.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * A failed Jira call. errorMessages is read from Jira's error body ({"errorMessages":[...]});
 * errorMessage and status are what our API answers with. A "status" in the body is ignored.
 */
@JsonIgnoreProperties(value = {"status"}, ignoreUnknown = true)
public class JiraApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private List<String> errorMessages;
	private String errorMessage;
	private HttpStatus status;

	// Leaves getMessage null for good, and leaves errorMessage and status null unless their
	// setters are called.
	public JiraApiException() {
		super();
	}

	/**
	 * errorMessage is the first message, or null when the list is empty.
	 */
	public JiraApiException(List<String> errorMessages, HttpStatus status) {
		// A null or empty list gives a null message instead of throwing.
		super(errorMessages != null && !errorMessages.isEmpty() ? errorMessages.get(0) : null);
		this.errorMessages = errorMessages;
		// Copies the message set by super, so getErrorMessage and getMessage agree until
		// setErrorMessage is called.
		this.errorMessage = getMessage();
		this.status = status;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	// Does not touch errorMessage or getMessage, so a deserialised instance keeps errorMessage
	// null unless the body has that key too.
	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	// Changes only this field; getMessage keeps the value fixed at construction.
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public void setStatus(HttpStatus status) {
		this.status = status;
	}

}
