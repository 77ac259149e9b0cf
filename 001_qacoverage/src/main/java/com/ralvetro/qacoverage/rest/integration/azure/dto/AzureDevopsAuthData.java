/*
 * Holds the two tokens read from an Azure DevOps token answer.
 */
package com.ralvetro.qacoverage.rest.integration.azure.dto;

/**
 * Token answer of the Azure DevOps OAuth token endpoint. Field names follow the endpoint's JSON
 * (snake case); other members of the answer are ignored.
 */
public class AzureDevopsAuthData {

    private String access_token;

    private String refresh_token;

    public AzureDevopsAuthData() {

    }

    public AzureDevopsAuthData(String access_token, String refresh_token) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
    }

    /**
     * The underscore in getAccess_token and getRefresh_token keeps the derived property names
     * access_token and refresh_token, matching the snake-case JSON members.
     */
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
