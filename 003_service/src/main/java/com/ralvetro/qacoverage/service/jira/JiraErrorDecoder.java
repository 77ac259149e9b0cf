/*
 * Turns a failed Jira HTTP response into an exception for Feign to throw. The body is read as
 * UTF-8 text and parsed into a JiraApiException when it is not blank. Its message and status are
 * then overwritten from the response status code, so the parsed body only supplies the logged
 * error list. If reading, parsing or updating fails, a JiraApiException with status
 * INTERNAL_SERVER_ERROR is returned instead.
 */
package com.ralvetro.qacoverage.service.jira;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvetro.qacoverage.service.util.jira.JiraApiException;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

public class JiraErrorDecoder implements ErrorDecoder {

	private static final Logger LOGGER = LogManager.getLogger(JiraErrorDecoder.class);

	@Override
	public Exception decode(String methodKey, Response response) {

		String errorDesc = null;
		try {
			// A missing body becomes an empty string, so errorDesc stays null only when reading
			// the stream throws.
			errorDesc = response.body() == null ? "" : IOUtils.toString(response.body().asInputStream(), "utf-8");

			// A blank body skips parsing; the status code still decides the result.
			if (errorDesc != null) {
				JiraApiException ex;

				// A non-blank body that is not JSON matching JiraApiException throws here, and the
				// catch block handles it.
				ex = StringUtils.isNotBlank(errorDesc) ? new ObjectMapper().readValue(errorDesc, JiraApiException.class)
						: new JiraApiException(new ArrayList<>(), HttpStatus.INTERNAL_SERVER_ERROR);
				
				// The whole error message list is logged, so an empty or missing list does not throw.
				LOGGER.debug("Exception when requesting from jira's server : "+ex.getErrorMessages() +" Status: "+response.status());

				switch (response.status()) {
				case 401:
					ex.setErrorMessage(NativeJiraControllerResponseMessages.INVALID_DATA.name());
					ex.setStatus(HttpStatus.UNAUTHORIZED);
					break;

				case 403:
					ex.setErrorMessage(NativeJiraControllerResponseMessages.WRONG_CREDENTIALS.name());
					ex.setStatus(HttpStatus.FORBIDDEN);
					break;

				case 404:
					ex.setErrorMessage(NativeJiraControllerResponseMessages.RESOURCE_NOT_FOUND_OR_UNAUTHORIZED.name());
					ex.setStatus(HttpStatus.NOT_FOUND);
					break;

				// Every other status, for example 400 or 500, is reported as SERVICE_UNAVAILABLE.
				default:
					ex.setErrorMessage(NativeJiraControllerResponseMessages.SERVICE_UNAVAILABLE.name());
					ex.setStatus(HttpStatus.SERVICE_UNAVAILABLE);
				}
				return ex;
			}
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
			// The body was read but a later step failed, so the raw body text goes into the
			// message.
			if (errorDesc != null) {
				return new JiraApiException(Arrays.asList("Unclassified Error " + errorDesc),HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return new JiraApiException(Arrays.asList("Unkown Error " + errorDesc),HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new Exception(errorDesc);
	}

}
