/*
 * Carries FTP connection settings and an account name as six plain string fields, each with a
 * getter and setter. The Swagger annotations describe the model for the generated API docs, and
 * their position values set the order in which the fields are listed there.
 */
package com.ralvetro.qacoverage.rest.system.parameter.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "FtpParametersData", description = "Ftp Parameters Data Model")
public class FtpParametersData {

  
    @ApiModelProperty(position = 1, value = "ftpHostUrl", example = "")
    private String ftpHostUrl;  
    
    @ApiModelProperty(position = 2, value = "ftpHostName", example = "")
    private String ftpHostName;
    
   
    @ApiModelProperty(position = 3, value = "ftpUsername", example = "")
    private String ftpUsername;
    
    
    @ApiModelProperty(position = 4, value = "ftpPassword", example = "")
    private String ftpPassword;
    
    
    @ApiModelProperty(position = 5, value = "ftpDirectory", example = "")
    private String ftpDirectory;

    
    @ApiModelProperty(position = 6, value = "accountName", example = "")
    private String accountName;
    
	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
   
	

	public String getFtpDirectory() {
		return ftpDirectory;
	}

	public void setFtpDirectory(String ftpDirectory) {
		this.ftpDirectory = ftpDirectory;
	}

	/**
	 * Assigns all six fields straight from its arguments with no checks, so null or empty strings
	 * are stored as given. The argument order matches the field order, host URL first and account
	 * name last.
	 */
	public FtpParametersData(String ftpHostUrl, String ftpHostName, String ftpUsername, String ftpPassword,
			String ftpDirectory, String accountName) {
		super();
		this.ftpHostUrl = ftpHostUrl;
		this.ftpHostName = ftpHostName;
		this.ftpUsername = ftpUsername;
		this.ftpPassword = ftpPassword;
		this.ftpDirectory = ftpDirectory;
		this.accountName = accountName;
		
	}

	public String getFtpHostUrl() {
		return ftpHostUrl;
	}

	public void setFtpHostUrl(String ftpHostUrl) {
		this.ftpHostUrl = ftpHostUrl;
	}

	public String getFtpHostName() {
		return ftpHostName;
	}

	public void setFtpHostName(String ftpHostName) {
		this.ftpHostName = ftpHostName;
	}

	public String getFtpUsername() {
		return ftpUsername;
	}

	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}



	/**
	 * Leaves every field null, so a mapper that builds objects through setters can create an
	 * instance and fill it afterwards.
	 */
	public FtpParametersData() {
		super();
	}

   
   
   
}
