/*
 * Error message keys that AzureErrorDecoder puts into exceptions by constant name.
 */
package com.ralvetro.qacoverage.service.integration.azure.api;

public enum NativeAzureControllerResponseMessages {
	INVALID_DATA,
	WRONG_CREDENTIALS,
	RESOURCE_NOT_FOUND_OR_UNAUTHORIZED,
	SERVICE_UNAVAILABLE,
	UNAUTHORIZED
}
