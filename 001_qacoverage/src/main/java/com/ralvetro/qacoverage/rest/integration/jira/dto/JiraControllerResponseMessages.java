/*
 * Lists the outcome codes a Jira controller reports for connections, links, projects, topics and
 * configuration; each constant is a bare name, with no message text attached.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

public enum JiraControllerResponseMessages {
    JIRA_CONNECTION_NOT_FOUND,
    JIRA_CONNECTION_NAME_USED,
    JIRA_CONNECTION_UPDATED,
    INVALID_DATA,
    JIRA_CONNECTION_USED,
    JIRA_CONNECTION_DELETED,
    CONFIG_UPDATED,
    PROJECT_NOT_FOUND,
    TOPIC_NOT_FOUND,
    TOPIC_LINK_TYPE_NOT_FOUND,
    JIRA_LINK_DELETED,
    JIRA_LINK_NOT_FOUND,
    JIRA_CONNECTION_PROJECT_NOT_FOUND,
    JIRA_PROJECT_NOT_FOUND,
    JIRA_CONNECTION_FAILED,
    JIRA_CONNECTION_SUCCESS,
    JIRA_PROJECT_ALREADY_ASSIGNED,
    INVALID_JIRA_CONNECTION,
    CANT_UPDATE_CONNECTION_CREDENTIALS
}
