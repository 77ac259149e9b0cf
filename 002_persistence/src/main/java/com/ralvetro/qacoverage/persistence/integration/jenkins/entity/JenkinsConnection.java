/*
 * Maps one Jenkins server link, with its credentials, chosen automation framework and job type, to
 * a JPA entity row, and can also tie it to an avatar and an account. Three one-to-one children
 * hold per-framework result-status mappings for Robot, Katalon and Cypress. Their foreign keys
 * live in the child tables, so a child must point back at this connection for the link to be
 * stored. Saving or deleting a connection cascades to whichever children its fields reference.
 */
package com.ralvetro.qacoverage.persistence.integration.jenkins.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.JenkinsAutomationFrameworks;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * The entity name is also the default table name, and JPQL queries must use this name rather than
 * the class name.
 */
@Entity(name = "qacoverage_integration_jenkins_connection")
public class JenkinsConnection extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "server_url")
    private String serverUrl;

    @Column(name = "username")
    private String username;

    @Column(name = "displayed_username")
    private String displayedUsername;

    @Column(name = "webhook_token")
    private String webhookToken;

    @Column(name = "api_token")
    private String apiToken;

    /**
     * Stored as the enum constant's name, so reordering constants is harmless, but renaming one
     * leaves existing rows holding a value that no longer maps.
     */
    @Column(name = "automation_framework")
    @Enumerated(EnumType.STRING)
    private JenkinsAutomationFrameworks automationFramework;

    @Column(name = "job_type")
    private String jobType;

    /**
     * Fetched lazily, so the avatar may only be loaded on first access, and reading it after the
     * persistence context closes can fail. The column allows null, so a connection can exist
     * without an avatar.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Avatar_Id", nullable = true, insertable = true, updatable = true)
    private Avatar avatar;

    /**
     * Same lazy, nullable link as the avatar, here to an account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = true, insertable = true, updatable = true)
    private Account account;

    /**
     * Inverse side: because of mappedBy, the FK_Jenkins_Connection_id column in the child table
     * decides the link, not this field. CascadeType.ALL carries persist, merge and remove through
     * to the child, and orphanRemoval deletes the old child row when this field is replaced or set
     * to null.
     */
    @OneToOne(mappedBy = "jenkinsConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private JenkinsConnectionRobotFrameworkConfiguration jenkinsConnectionRobotFrameworkConfiguration;

    @OneToOne(mappedBy = "jenkinsConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private JenkinsConnectionKatalonFrameworkConfiguration jenkinsConnectionKatalonFrameworkConfiguration;

    @OneToOne(mappedBy = "jenkinsConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private JenkinsConnectionCypressFrameworkConfiguration jenkinsConnectionCypressFrameworkConfiguration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JenkinsConnectionRobotFrameworkConfiguration getJenkinsConnectionRobotFrameworkConfiguration() {
        return jenkinsConnectionRobotFrameworkConfiguration;
    }

    /**
     * Sets the child's back-reference before storing it, so the owning side carries this
     * connection and its foreign key is written on flush. A null argument throws
     * NullPointerException before the field changes, so this setter cannot detach the Robot
     * configuration.
     */
    public void setJenkinsConnectionRobotFrameworkConfiguration(JenkinsConnectionRobotFrameworkConfiguration configuration) {
        configuration.setJenkinsConnection(this);
        this.jenkinsConnectionRobotFrameworkConfiguration = configuration;
    }

    public JenkinsConnectionKatalonFrameworkConfiguration getJenkinsConnectionKatalonFrameworkConfiguration() {
        return jenkinsConnectionKatalonFrameworkConfiguration;
    }

    /**
     * Assigns only the inverse side, so the caller must also call setJenkinsConnection on the
     * configuration, or the child row is saved with no link back to this connection.
     */
    public void setJenkinsConnectionKatalonFrameworkConfiguration(JenkinsConnectionKatalonFrameworkConfiguration jenkinsConnectionKatalonFrameworkConfiguration) {
        this.jenkinsConnectionKatalonFrameworkConfiguration = jenkinsConnectionKatalonFrameworkConfiguration;
    }

    public JenkinsConnectionCypressFrameworkConfiguration getJenkinsConnectionCypressFrameworkConfiguration() {
        return jenkinsConnectionCypressFrameworkConfiguration;
    }

    /**
     * Like the Katalon setter, this leaves the Cypress configuration's own jenkinsConnection
     * untouched, so the caller sets both sides.
     */
    public void setJenkinsConnectionCypressFrameworkConfiguration(JenkinsConnectionCypressFrameworkConfiguration jenkinsConnectionCypressFrameworkConfiguration) {
        this.jenkinsConnectionCypressFrameworkConfiguration = jenkinsConnectionCypressFrameworkConfiguration;
    }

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

    public String getDisplayedUsername() {
        return displayedUsername;
    }

    public void setDisplayedUsername(String displayedUsername) {
        this.displayedUsername = displayedUsername;
    }

    public String getWebhookToken() {
        return webhookToken;
    }

    public void setWebhookToken(String webhookToken) {
        this.webhookToken = webhookToken;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public JenkinsAutomationFrameworks getAutomationFramework() {
        return automationFramework;
    }

    public void setAutomationFramework(JenkinsAutomationFrameworks automationFramework) {
        this.automationFramework = automationFramework;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * webhookToken is not a parameter and stays null until setWebhookToken is called, and no
     * framework configuration is attached here.
     */
    public JenkinsConnection(String name,
                             String description,
                             String serverUrl,
                             String username,
                             String displayedUsername,
                             String apiToken,
                             JenkinsAutomationFrameworks automationFramework,
                             String jobType,
                             Avatar avatar,
                             Account account) {
        this.name = name;
        this.description = description;
        this.serverUrl = serverUrl;
        this.username = username;
        this.displayedUsername = displayedUsername;
        this.apiToken = apiToken;
        this.automationFramework = automationFramework;
        this.jobType = jobType;
        this.avatar = avatar;
        this.account = account;
    }

    /**
     * JPA builds entities through this no-argument constructor when loading rows.
     */
    public JenkinsConnection() {
    }
}
