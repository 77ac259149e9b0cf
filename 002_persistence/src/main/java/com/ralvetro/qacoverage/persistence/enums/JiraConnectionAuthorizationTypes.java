/*
 * Ways to authorize a Jira connection: JIRA_3LO_AUTH, or basic authentication.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum JiraConnectionAuthorizationTypes {
    JIRA_3LO_AUTH,
    JIRA_BASIC_AUTH
}
