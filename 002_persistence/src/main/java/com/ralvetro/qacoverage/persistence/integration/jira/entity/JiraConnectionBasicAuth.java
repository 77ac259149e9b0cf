/*
 * Holds the basic-auth credentials of a Jira connection: server URL, username, API token and an
 * avatar path. Like the 3LO record, it owns the one-to-one foreign key to JiraConnection.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_integration_jira_connection_basic_auth")
public class JiraConnectionBasicAuth extends AbstractEntity {

    @Column(name = "server_url")
    private String serverUrl;

    @Column(name = "username")
    private String username;

    /**
     * Stored with the default column type, unlike the TEXT avatar column.
     */
    @Column(name = "api_token")
    private String apiToken;

    @Column(name = "instance_avatar", columnDefinition = "TEXT")
    private String instanceAvatarPath;

    /**
     * Nullable, so a record can be saved before it is linked; JiraConnection sets this field when
     * it receives the record.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Jira_Connection_Id", nullable = true, insertable = true, updatable = true)
    private JiraConnection jiraConnection;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public JiraConnection getJiraConnection() {
        return jiraConnection;
    }

    public String getInstanceAvatarPath() {
        return instanceAvatarPath;
    }

    public void setInstanceAvatarPath(String instanceAvatarPath) {
        this.instanceAvatarPath = instanceAvatarPath;
    }

    public void setJiraConnection(JiraConnection jiraConnection) {
        this.jiraConnection = jiraConnection;
    }

    public JiraConnectionBasicAuth() {

    }

    /**
     * Leaves jiraConnection null until JiraConnection's constructor or setJiraConnectionBasicAuth
     * links it.
     */
    public JiraConnectionBasicAuth(String serverUrl, String username, String apiToken, String instanceAvatarPath) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.apiToken = apiToken;
        this.instanceAvatarPath = instanceAvatarPath;
    }

    /**
     * The apiKey argument is stored in apiToken, and the link is set in one direction without
     * touching the connection's field.
     */
    public JiraConnectionBasicAuth(String serverUrl, String username, String apiKey, String instanceAvatarPath, JiraConnection jiraConnection) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.apiToken = apiKey;
        this.jiraConnection = jiraConnection;
        this.instanceAvatarPath = instanceAvatarPath;
    }
}
