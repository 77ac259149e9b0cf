/*
 * Describes one field of a topic item: its id, type and title, plus the payload that suits the
 * field. The payload can be plain string values, a status, an assignee or creator, script data,
 * linked topics, used test result statuses or an editable flag. Apart from the no-argument one,
 * every constructor sets id, type and title and then only the payloads its parameters name, so the
 * other fields stay null and readers should null-check the payload they expect. Swagger
 * annotations mark type, title, linked topics and used statuses as read only in the API docs, and
 * @Valid carries bean validation into the script data.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;

@ApiModel(value="TopicItemFieldValueData",description="Topic Item Field Value  Data Model")
public class TopicItemFieldValueData {
	
	@ApiModelProperty(position = 2, value = "UUID ", example = "UUID")
	String fieldId;
	
	/**
	 * READ_ONLY shapes the Swagger model only; setFieldType and every constructor still assign
	 * this field.
	 */
	@ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "fieldType  ;  READ_ONLY", example = "field Type  ;  READ_ONLY")
	String fieldType;
	
	@ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "fieldTitle  ;  READ_ONLY", example = "field Title  ;  READ_ONLY")
	String fieldTitle;

	/**
	 * Kept as the list passed in, in its order; no copy or check is made here.
	 */
	@ApiModelProperty(position = 5, value = "fieldValue ", example = "field  Value ")
	List<String> fieldValues;
	
	@ApiModelProperty(position = 6, value = "topicFieldStatusData", example = "topicFieldStatusData")
	TopicFieldStatusValueData topicFieldStatusData;
	
	@ApiModelProperty(position = 7, value = "topicFieldStatusData", example = "topicFieldStatusData")
	TopicFieldAssigneeData topicFieldAssigneeData;
	
	@ApiModelProperty(position = 8, value = "topicFieldScriptData", example = "topicFieldScriptData")
	@Valid
	TopicFieldScriptData topicFieldScriptData;
	
	/**
	 * Boxed Boolean, so it is null when a constructor other than the editable-flag one built the
	 * object, giving three states: true, false and unset.
	 */
	@ApiModelProperty(position = 9, value = "topicFieldScriptData", example = "topicFieldScriptData")
	Boolean isTestRunJenkinsConnectionEditable;
	
	@ApiModelProperty(position = 10, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "linkedTopics;  READ_ONLY", example = "linkedTopics;  READ_ONLY")
	List<TopicLinkedItemData> linkedTopics;
	
	
	@ApiModelProperty(position = 11, accessMode = ApiModelProperty.AccessMode.READ_ONLY,
			value = "usedTestResultStatuses;  READ_ONLY", example = "usedTestResultStatuses;  READ_ONLY")
	List<TopicTestResultStatusData> usedTestResultStatuses;
	
	@ApiModelProperty(position = 12, value = "topicFieldCreatedByData", example = "topicFieldCreatedByData")
	TopicFieldAssigneeData topicFieldCreatedByData;
	
	
	public TopicFieldAssigneeData getTopicFieldCreatedByData() {
		return topicFieldCreatedByData;
	}

	public void setTopicFieldCreatedByData(TopicFieldAssigneeData topicFieldCreatedByData) {
		this.topicFieldCreatedByData = topicFieldCreatedByData;
	}

	/**
	 * The four-argument overloads differ only in the fourth parameter's type or in where the list
	 * sits, so a bare null as the fourth argument does not compile because the call is ambiguous;
	 * cast it to the intended type. The list is stored as given, not copied.
	 */
	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle,List<String> fieldValues) {

		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.fieldValues = fieldValues;
}

	/**
	 * Here the status list comes second, before type and title, while in the linked-topics
	 * overload the list comes third.
	 */
	public TopicItemFieldValueData(String fieldId, List<TopicTestResultStatusData> usedTestResultStatuses,String fieldType, String fieldTitle) {
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.usedTestResultStatuses = usedTestResultStatuses;
	}

	public TopicItemFieldValueData(String fieldId,String fieldType, List<TopicLinkedItemData> linkedTopics, String fieldTitle) {
		
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.linkedTopics = linkedTopics;
	}

	

	public List<TopicTestResultStatusData> getUsedTestResultStatuses() {
		return usedTestResultStatuses;
	}

	public void setUsedTestResultStatuses(List<TopicTestResultStatusData> usedTestResultStatuses) {
		this.usedTestResultStatuses = usedTestResultStatuses;
	}

	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle, Boolean isTestRunJenkinsConnectionEditable) {
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.isTestRunJenkinsConnectionEditable = isTestRunJenkinsConnectionEditable;
	}

	public List<TopicLinkedItemData> getLinkedTopics() {
		return linkedTopics;
	}

	public void setLinkedTopics(List<TopicLinkedItemData> linkedTopics) {
		this.linkedTopics = linkedTopics;
	}

	public TopicFieldScriptData getTopicFieldScriptData() {
		return topicFieldScriptData;
	}

	/**
	 * The getIs prefix on a Boolean makes bean tooling name the property
	 * isTestRunJenkinsConnectionEditable, matching the field.
	 */
	public Boolean getIsTestRunJenkinsConnectionEditable() {
		return isTestRunJenkinsConnectionEditable;
	}

	public void setIsTestRunJenkinsConnectionEditable(Boolean isTestRunJenkinsConnectionEditable) {
		this.isTestRunJenkinsConnectionEditable = isTestRunJenkinsConnectionEditable;
	}

	public void setTopicFieldScriptData(TopicFieldScriptData topicFieldScriptData) {
		this.topicFieldScriptData = topicFieldScriptData;
	}

	public TopicFieldStatusValueData getTopicFieldStatusData() {
		return topicFieldStatusData;
	}

	public void setTopicFieldStatusData(TopicFieldStatusValueData topicFieldStatusData) {
		this.topicFieldStatusData = topicFieldStatusData;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * isCreator decides which slot receives userData: true stores it in topicFieldCreatedByData,
	 * false in topicFieldAssigneeData, and the other slot stays null. For example, passing a user
	 * with isCreator false makes getTopicFieldAssigneeData() return that user and
	 * getTopicFieldCreatedByData() return null.
	 */
	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle,
			List<String> fieldValues, TopicFieldAssigneeData userData, boolean isCreator) {
		
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.fieldValues = fieldValues;
		if(isCreator)
			this.topicFieldCreatedByData = userData;
		else
			this.topicFieldAssigneeData = userData;
	}

	/**
	 * Same as the four-argument values constructor, with the status payload set as well.
	 */
	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle, List<String> fieldValues,
			TopicFieldStatusValueData topicFieldStatusData) {
		
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.fieldValues = fieldValues;
		this.topicFieldStatusData = topicFieldStatusData; 
		
	}

	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle,
			TopicFieldScriptData topicFieldScriptData) {
		
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;
		this.topicFieldScriptData = topicFieldScriptData;
	}

	public TopicFieldAssigneeData getTopicFieldAssigneeData() {
		return topicFieldAssigneeData;
	}

	public void setTopicFieldAssigneeData(TopicFieldAssigneeData topicFieldAssigneeData) {
		this.topicFieldAssigneeData = topicFieldAssigneeData;
	}

	public String getFieldTitle() {
		return fieldTitle;
	}

	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}

	public List<String> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<String> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Sets only identity and labels; every payload remains null until a setter runs.
	 */
	public TopicItemFieldValueData(String fieldId, String fieldType, String fieldTitle) {
		super();
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.fieldTitle = fieldTitle;

	}

	/**
	 * Leaves everything null; the setters fill it in, as a deserializer would.
	 */
	public TopicItemFieldValueData() {
		super();
	}


}
