/*
 * Holds the token-based credentials of a Jira connection: the site URLs, the access and refresh
 * tokens, an avatar path and a connection type. It owns the one-to-one foreign key to
 * JiraConnection, so the stored link follows its jiraConnection field. JiraConnection's
 * constructor and setter fill in that field.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_integration_jira_connection_3LO_auth")
public class JiraConnection3LOAuth extends AbstractEntity {

    /**
     * URL, token and avatar fields are TEXT columns, so their length is not bounded by a varchar
     * size; server_url and connection_type use the default column type.
     */
    @Column(name = "url", columnDefinition = "TEXT")
    private String url;

    @Column(name = "access_token", columnDefinition = "TEXT")
    private String accessToken;

    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    @Column(name = "server_url")
    private String serverUrl;

    @Column(name = "instance_avatar", columnDefinition = "TEXT")
    private String instanceAvatarPath;

    @Column(name = "connection_type")
    private String connectionType;

    /**
     * Owning side of the one-to-one: FK_Jira_Connection_Id is written from this field and is
     * nullable, so a record can be saved without a link.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Jira_Connection_Id", nullable = true, insertable = true, updatable = true)
    private JiraConnection jiraConnection;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getInstanceAvatarPath() {
        return instanceAvatarPath;
    }

    public void setInstanceAvatarPath(String instanceAvatarPath) {
        this.instanceAvatarPath = instanceAvatarPath;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public JiraConnection getJiraConnection() {
        return jiraConnection;
    }

    public void setJiraConnection(JiraConnection jiraConnection) {
        this.jiraConnection = jiraConnection;
    }

    /**
     * Sets the link in one direction only; the connection's jiraConnection3LOAuth field is left
     * unchanged.
     */
    public JiraConnection3LOAuth(String url, String accessToken, String refreshToken, String serverUrl, String instanceAvatarPath, String connectionType, JiraConnection jiraConnection) {
        this.url = url;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.serverUrl = serverUrl;
        this.connectionType = connectionType;
        this.instanceAvatarPath = instanceAvatarPath;
        this.jiraConnection = jiraConnection;
    }

    /**
     * Leaves jiraConnection null; pass the result to JiraConnection's constructor or to
     * setJiraConnection3LOAuth to link both sides.
     */
    public JiraConnection3LOAuth(String url, String accessToken, String refreshToken, String serverUrl, String instanceAvatarPath, String connectionType) {
        this.url = url;
        this.instanceAvatarPath = instanceAvatarPath;
        this.accessToken = accessToken;
        this.connectionType = connectionType;
        this.refreshToken = refreshToken;
        this.serverUrl = serverUrl;
    }

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public JiraConnection3LOAuth() {

    }
}
