/*
 * Defines each kind of topic field together with four boolean flags. Callers read the flags
 * through the public getters. Same-package code can also change them through the package-private
 * setters.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicFieldTypes {
	
	DATE_TIME_PICKER(false,false,false,false),
	PROJECT_USER_LIST_SINGLE_CHOICE(true,true,false,false),
	PROJECT_USER_LIST_MULTIPLE_CHOICE(true,true,false,true),
	CREATION_DATE(true,false,false,true),
	CHECKBOX_LIST(false,true,false,false),
	RADIOBOX_LIST(false,true,false,false),
	LABEL(false,true,false,false),
	URL_FIELD(false,false,false,false),
	TEXT_FIELD(false,false,false,false),
	DATE_PICKER(false,false,false,false),
	COMBOBOX_SINGLE_CHOICE(false,true,false,false),
	COMBOBOX_MULTIPLE_CHOICE(false,true,false,false),
	NUMBER_FIELD(false,false,false,false),
	TEXT_AREA(false,false,false,false),
	RICH_TEXT_AREA_CLASSIC(false,false,false,false),
	RICH_TEXT_AREA_INLINE(false,false,false,false),
	TITLE_FIELD(false,false,true,true),
	STATUS_LIST(true,true,false,true),
	SPRINT_LIST(true,true,true,true),
	ACTIVITY_COMMENT(true,false,false,false),
	SCRIPT_FIELD(true,false,false,false),
	JENKINS_CONNECTOR_FIELD(true,false,false,true),
	FOLDER_FIELD(true,false,false,true),
	CREATED_BY(true,false,false,true),
	UPDATE_DATE(true,false,false,true),
	PRIVATE_TOPIC(true,true,false,true),
	TOPIC_HISTORY(true,false,false,false);


	
	private boolean isApplicationDatasource;
	private boolean isList;
	private boolean isUniquePerAccount;
	private boolean isUniquePerScreen;
	
	
	/**
	 * The arguments map in order to datasource, list, unique per account and unique per screen.
	 * For example, SPRINT_LIST(true,true,true,true) sets all four, while
	 * TITLE_FIELD(false,false,true,true) sets only the two uniqueness flags.
	 */
	private TopicFieldTypes(boolean isApplicationDatasource, boolean isList, boolean isUniquePerAccount, boolean isUniquePerScreen) {
		this.isApplicationDatasource= isApplicationDatasource;
		this.isList = isList;
		this.isUniquePerAccount = isUniquePerAccount;
		this.isUniquePerScreen = isUniquePerScreen;
	}


	public boolean isUniquePerAccount() {
		return isUniquePerAccount;
	}


	/**
	 * Each constant is a single shared instance, so a change made through any of these setters is
	 * seen by every user of that constant for as long as the enum class stays loaded.
	 */
	void setUniquePerAccount(boolean isUniquePerAccount) {
		this.isUniquePerAccount = isUniquePerAccount;
	}


	public boolean isUniquePerScreen() {
		return isUniquePerScreen;
	}


	void setUniquePerScreen(boolean isUniquePerScreen) {
		this.isUniquePerScreen = isUniquePerScreen;
	}


	public boolean isList() {
		return isList;
	}


	void setList(boolean isList) {
		this.isList = isList;
	}


	public boolean isApplicationDatasource() {
		return isApplicationDatasource;
	}


	void setApplicationDatasource(boolean isApplicationDatasource) {
		this.isApplicationDatasource = isApplicationDatasource;
	}


	
}
