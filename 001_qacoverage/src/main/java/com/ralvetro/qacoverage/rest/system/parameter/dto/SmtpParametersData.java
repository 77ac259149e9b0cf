/*
 * Holds outgoing mail settings for an account in twelve string fields, each with a getter and
 * setter. One group describes an SMTP server (host, port, credentials, sender and encryption) and
 * another describes SendGrid (sender and API key), while emailOutbound and accountName sit beside
 * both. Each of the two filling constructors sets one group and leaves the other null, so code
 * that reads an instance must know which group was set. The no-argument constructor lets a mapper
 * build the object and fill it through the setters.
 */
package com.ralvetro.qacoverage.rest.system.parameter.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "SmtpParametersData", description = "Smtp Parameters Data Model")
public class SmtpParametersData {

    @ApiModelProperty(position = 1, value = "smtpHostUrl", example = "")
    private String smtpHostUrl;

    /**
     * The port is kept as a string, so any conversion to a number happens outside this class.
     */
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
     * Stored as a free string: the documented example lists TLS, SSL or NO, but this class does
     * not restrict the value to those.
     */
    @ApiModelProperty(position = 7, value = "smtpEncryption", example = "TLS|SSL|NO")
    private String smtpEncryption;

    @ApiModelProperty(position = 8, value = "emailOutbound", example = "")
    private String emailOutbound;

    @ApiModelProperty(position = 9, value = "sendGridFromEmail", example = "")
    private String sendGridFromEmail;

    @ApiModelProperty(position = 10, value = "sendGridFrom", example = "")
    private String sendGridFrom;

    @ApiModelProperty(position = 11, value = "sendGridApiKey", example = "")
    private String sendGridApiKey;

    @ApiModelProperty(position = 12, value = "accountName", example = "")
    private String accountName;

    /**
     * Fills only the SendGrid fields together with emailOutbound and accountName. All seven SMTP
     * fields stay null.
     */
    public SmtpParametersData(String emailOutbound, String sendGridFromEmail, String sendGridFrom,
            String sendGridApiKey, String accountName) {
        this.emailOutbound = emailOutbound;
        this.sendGridFromEmail = sendGridFromEmail;
        this.sendGridFrom = sendGridFrom;
        this.sendGridApiKey = sendGridApiKey;
        this.accountName = accountName;
    }
    
    
    
    /**
     * Fills the SMTP fields plus emailOutbound and accountName, and leaves the three SendGrid
     * fields null. The argument order differs from the field order: emailOutbound comes seventh,
     * before smtpEncryption. A positional call must therefore look like (host, "587", user, pass,
     * fromEmail, fromName, outbound, "TLS", account).
     */
    public SmtpParametersData(String smtpHostUrl, String smtpPort, String smtpUsername, String smtpPassword,
			String smtpFromEmail, String smtpFrom, String emailOutbound, String smtpEncryption, String accountName) {
		super();
		this.smtpHostUrl = smtpHostUrl;
		this.smtpPort = smtpPort;
		this.smtpUsername = smtpUsername;
		this.smtpPassword = smtpPassword;
		this.smtpFromEmail = smtpFromEmail;
		this.smtpFrom = smtpFrom;
		this.emailOutbound = emailOutbound;
		this.accountName = accountName;
		this.smtpEncryption =smtpEncryption;
	}

    public String getSmtpFrom() {
        return smtpFrom;
    }

    public void setSmtpFrom(String smtpFrom) {
        this.smtpFrom = smtpFrom;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSmtpEncryption() {
        return smtpEncryption;
    }

    public void setSmtpEncryption(String smtpEncryption) {
        this.smtpEncryption = smtpEncryption;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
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

    /**
     * Leaves all twelve fields null, so a mapper can create the object and fill it through the
     * setters.
     */
    public SmtpParametersData() {
        super();
    }

	public String getEmailOutbound() {
		return emailOutbound;
	}

	public void setEmailOutbound(String emailOutbound) {
		this.emailOutbound = emailOutbound;
	}

	public String getSendGridFromEmail() {
		return sendGridFromEmail;
	}

	public void setSendGridFromEmail(String sendGridFromEmail) {
		this.sendGridFromEmail = sendGridFromEmail;
	}

	public String getSendGridFrom() {
		return sendGridFrom;
	}

	public void setSendGridFrom(String sendGridFrom) {
		this.sendGridFrom = sendGridFrom;
	}

	public String getSendGridApiKey() {
		return sendGridApiKey;
	}

	public void setSendGridApiKey(String sendGridApiKey) {
		this.sendGridApiKey = sendGridApiKey;
	}
	
	
	
	

}
