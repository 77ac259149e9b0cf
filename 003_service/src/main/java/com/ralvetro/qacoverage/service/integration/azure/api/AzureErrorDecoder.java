/*
 * Turns an error HTTP response from an Azure DevOps call made through Feign into an
 * AzureDevopsApiException. Only the status code is read; the method key and the body are not used.
 * 401, 403 and 404 each get their own message and status, and every other status is handled by one
 * default branch.
 */
package com.ralvetro.qacoverage.service.integration.azure.api;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.util.Arrays;

import org.springframework.http.HttpStatus;

public class AzureErrorDecoder implements ErrorDecoder {

	@Override
	// Map the Azure response status to an AzureDevopsApiException
	public Exception decode(String methodKey, Response response) {
		try {
			AzureDevopsApiException ex = new AzureDevopsApiException();
			switch (response.status()) {
			case 401:
				ex.setErrorMessages(Arrays.asList(NativeAzureControllerResponseMessages.UNAUTHORIZED.name()));
				ex.setStatus(HttpStatus.UNAUTHORIZED);
				break;
			case 403:
				ex.setErrorMessages(Arrays.asList(NativeAzureControllerResponseMessages.WRONG_CREDENTIALS.name()));
				ex.setStatus(HttpStatus.FORBIDDEN);
				break;
			case 404:
				ex.setErrorMessages(Arrays.asList(NativeAzureControllerResponseMessages.RESOURCE_NOT_FOUND_OR_UNAUTHORIZED.name()));
				ex.setStatus(HttpStatus.NOT_FOUND);
				break;
			// Covers every other status, such as 400 or 500: the message is SERVICE_UNAVAILABLE,
			// but the status set is 401.
			default:
				ex.setErrorMessages(Arrays.asList(NativeAzureControllerResponseMessages.SERVICE_UNAVAILABLE.name()));
				ex.setStatus(HttpStatus.UNAUTHORIZED);
				break;

			}
			return ex;

		} catch (FeignException e) {
			return new AzureDevopsApiException(Arrays.asList("Unkown Error "), HttpStatus.UNAUTHORIZED);
		} catch (Exception e) {
			return new AzureDevopsApiException(Arrays.asList(NativeAzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		}

	}

}
