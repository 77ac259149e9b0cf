/*
 * Checked exception pairing an HTTP status with a message code; every caller must catch or declare
 * it.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.rest.util.MessageResponseData;

import org.springframework.http.HttpStatus;

/**
 * Thrown while building topic response data when the project's configuration does not allow it
 * (e.g. a missing screen or field). Controllers answer with getErrorMessage() as the body and
 * getStatus() as the HTTP status.
 */
public class MisconfigurationException extends Exception {

    /**
     * Fixed serial version for a Serializable type, as every Exception is.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Final, so the status chosen at construction never changes.
     */
    private final HttpStatus status;

    /**
     * @param status  HTTP status to answer with
     * @param message response message code, e.g. a TopicControllerResponseMessages name
     */
    public MisconfigurationException(HttpStatus status, String message) {
        // The code becomes the exception message, which getErrorMessage reads back through
        // getMessage.
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

    /**
     * The message code wrapped as the usual response body.
     */
    public MessageResponseData getErrorMessage() {
        return new MessageResponseData(getMessage());
    }
}
