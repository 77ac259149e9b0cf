/*
 * Holds the OAuth tokens, server address and instance avatar path that an Azure DevOps connection
 * uses, as plain columns with no reference back to the connection. It is saved and deleted through
 * the owning connection's cascade and orphan removal.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * The OAuth tokens and server address of an Azure DevOps connection. The connection row holds the
 * foreign key to this one.
 */
@Entity(name = "qacoverage_integration_azure_connection_authorization")
public class AzureDevopsConnectionAuthorization extends AbstractEntity {

    @Column(name = "server_url")
    private String serverUrl;

    /**
     * TEXT because tokens can exceed the 255-character VARCHAR that a plain String column gets by
     * default.
     */
    @Column(name = "access_token", columnDefinition = "TEXT")
    private String accessToken;

    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    /**
     * The field is instanceAvatarPath but the column is instance_avatar, and native SQL must use
     * the column name.
     */
    @Column(name = "instance_avatar", columnDefinition = "TEXT")
    private String instanceAvatarPath;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public AzureDevopsConnectionAuthorization() {
    }

    /**
     * Stores the values as given; nothing here validates them or refreshes tokens.
     */
    public AzureDevopsConnectionAuthorization(String serverUrl, String accessToken, String refreshToken,
            String instanceAvatarPath) {
        this.serverUrl = serverUrl;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.instanceAvatarPath = instanceAvatarPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * A new token on a managed instance is written at the next flush, and the update callback then
     * sets updatedAt.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getInstanceAvatarPath() {
        return instanceAvatarPath;
    }

    public void setInstanceAvatarPath(String instanceAvatarPath) {
        this.instanceAvatarPath = instanceAvatarPath;
    }
}
