/*
 * Holds the access and refresh tokens read from an Atlassian token answer.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

/**
 * Token answer of the Atlassian OAuth 2.0 (3LO) token endpoint. Field names follow the endpoint's
 * JSON (snake case); other members of the answer are ignored.
 */
public class JiraAuthData {

    /**
     * The fields are package-private, so JSON binding goes through the accessors, whose underscore
     * names keep the property names access_token and refresh_token.
     */
    String access_token;

    String refresh_token;

    public JiraAuthData() {

    }

    public JiraAuthData(String access_token, String refresh_token) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
