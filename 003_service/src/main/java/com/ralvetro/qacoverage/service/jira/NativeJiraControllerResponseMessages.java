/*
 * Message keys whose names the Jira error decoder stores for each mapped status.
 */
package com.ralvetro.qacoverage.service.jira;

public enum NativeJiraControllerResponseMessages {
	INVALID_DATA, //401
	WRONG_CREDENTIALS, //403
	RESOURCE_NOT_FOUND_OR_UNAUTHORIZED, //404
	SERVICE_UNAVAILABLE //503
}
