/*
 * Carries SMTP connection settings plus a separate username and password as a plain mutable bean,
 * with Swagger annotations that order and describe its nine string properties in the generated API
 * model. Nothing here validates or converts values: the port is kept as text and the encryption
 * mode as a free string. Callers either use the seven-argument constructor for the SMTP fields and
 * set the credentials afterwards, or start empty and fill everything through setters.
 */
package com.ralvetro.qacoverage.rest.license.manager.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ConfigurationData", description = "Configuration Data Model")
public class ConfigurationData {

    /**
     * The position values 1 to 9 fix the order in which Swagger lists the properties, so a new
     * field needs its own position to appear in a predictable place.
     */
    @ApiModelProperty(position = 1, value = "smtpHostUrl", example = "")
    private String smtpHostUrl;

    @ApiModelProperty(position = 2, value = "smtpPort", example = "")
    private String smtpPort;

    @ApiModelProperty(position = 3, value = "smtpUsername", example = "")
    private String smtpUsername;

    @ApiModelProperty(position = 4, value = "smtpPassword", example = "")
    private String smtpPassword;

    @ApiModelProperty(position = 5, value = "smtpFromEmail", example = "")
    private String smtpFromEmail;

    @ApiModelProperty(position = 6, value = "smtpFrom ", example = "")
    private String smtpFrom;
    
    /**
     * The example names three modes, yet the setter and constructor store any string, including
     * null, unchanged.
     */
    @ApiModelProperty(position = 7, value = "smtpEncryption", example = "TLS|SSL|NO")
    private String smtpEncryption;

    @ApiModelProperty(position = 8, value = "username ", example = "")
    private String username;

    @ApiModelProperty(position = 9, value = "password", example = "")
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmtpHostUrl() {
        return smtpHostUrl;
    }

    public void setSmtpHostUrl(String smtpHostUrl) {
        this.smtpHostUrl = smtpHostUrl;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpFromEmail() {
        return smtpFromEmail;
    }

    public void setSmtpFromEmail(String smtpFromEmail) {
        this.smtpFromEmail = smtpFromEmail;
    }

    public String getSmtpFrom() {
        return smtpFrom;
    }

    public void setSmtpFrom(String smtpFrom) {
        this.smtpFrom = smtpFrom;
    }
    
    public String getSmtpEncryption() {
        return smtpEncryption;
    }

    public void setSmtpEncryption(String smtpEncryption) {
        this.smtpEncryption = smtpEncryption;
    }

    /**
     * Sets only the seven SMTP fields; username and password stay null until their setters are
     * called.
     */
    public ConfigurationData(String smtpHostUrl, String smtpPort, String smtpUsername, String smtpPassword, String smtpFromEmail, String smtpFrom, String smtpEncryption) {
        this.smtpHostUrl = smtpHostUrl;
        this.smtpPort = smtpPort;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        this.smtpFromEmail = smtpFromEmail;
        this.smtpFrom = smtpFrom;
        this.smtpEncryption = smtpEncryption;
    }

    /**
     * Leaves every field null, so an instance can be created first and populated through the
     * setters.
     */
    public ConfigurationData() {
    }

}
