/*
 * Pairs field kinds with two search flags, searchable and default. The names overlap with
 * TopicFieldTypes but the sets differ: TOPIC_KEY and TOPIC_TYPE appear only here, and
 * PRIVATE_TOPIC and TOPIC_HISTORY appear only there. Converting between the two enums with valueOf
 * on a name from only one side throws IllegalArgumentException.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicFieldTypesSearch {
	UPDATE_DATE(false, false),
	DATE_TIME_PICKER(false, false),
	PROJECT_USER_LIST_SINGLE_CHOICE(true, false),
	PROJECT_USER_LIST_MULTIPLE_CHOICE(true, false),
	CREATION_DATE(false, false),
	CHECKBOX_LIST(true, false),
	RADIOBOX_LIST(true, false),
	LABEL(true, false),
	URL_FIELD(true, false),
	TEXT_FIELD(true, false),
	DATE_PICKER(false, false),
	COMBOBOX_SINGLE_CHOICE(true, false),
	COMBOBOX_MULTIPLE_CHOICE(true, false),
	NUMBER_FIELD(true, false),
	TEXT_AREA(true, false),
	RICH_TEXT_AREA_CLASSIC(false, false),
	RICH_TEXT_AREA_INLINE(false, false),
	TITLE_FIELD(true, false),
	STATUS_LIST(true, false),
	SPRINT_LIST(true, false),
	
	ACTIVITY_COMMENT(false, false),
	SCRIPT_FIELD(false, false),
	JENKINS_CONNECTOR_FIELD(false, false),
	FOLDER_FIELD(false, false),
	/**
	 * Only these three constants have isDefault true, and each of them is also searchable.
	 */
	CREATED_BY(true, true),
	TOPIC_KEY(true, true),
	TOPIC_TYPE(true,true),
	;
	
	private boolean isSearchable;
	private boolean isDefault;
	
	
	private TopicFieldTypesSearch(boolean isSearchable, boolean isDefault) {
		this.isSearchable = isSearchable;
		this.isDefault = isDefault;
	}
	
	public boolean isSearchable() {
		return isSearchable;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
}
