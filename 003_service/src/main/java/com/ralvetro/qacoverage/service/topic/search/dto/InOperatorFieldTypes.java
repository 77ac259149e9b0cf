/*
 * Field type names allowed with IN, which takes a parenthesised list of quoted values.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

public enum InOperatorFieldTypes {
	PROJECT_USER_LIST_SINGLE_CHOICE,
	PROJECT_USER_LIST_MULTIPLE_CHOICE,
	CHECKBOX_LIST,
	RADIOBOX_LIST,
	COMBOBOX_SINGLE_CHOICE,
	COMBOBOX_MULTIPLE_CHOICE,
	STATUS_LIST,
	SPRINT_LIST,
	CREATED_BY,
	TOPIC_TYPE,
	LABEL,
	TC_ASSIGNEE,
	TC_STATUS
}
