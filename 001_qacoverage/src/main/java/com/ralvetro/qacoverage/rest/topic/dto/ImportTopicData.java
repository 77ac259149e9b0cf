/*
 * Describes one topic to be imported: its topic type, the folder it goes into, its field values
 * and a test script.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ImportTopicData", description = "Import Topic Data Model")
public class ImportTopicData {
	@ApiModelProperty(position = 1, value = "topicTypeId", example = "topicTypeId")
	String topicTypeId;	
	
	@ApiModelProperty(position = 2, value = "folderId", example = "folderId")
	String folderId;
	
	/**
	 * The Swagger description says fieldsValues, but the accessors name the property topicFields.
	 */
	@ApiModelProperty(position = 3, value = "fieldsValues", example = "fieldsValues")
	List<TopicItemFieldValueData> topicFields;
	
	
	@ApiModelProperty(position = 4, value = "testScript", example = "testScript")
	TopicTestScriptData testScript;

	public String getTopicTypeId() {
		return topicTypeId;
	}

	public void setTopicTypeId(String topicTypeId) {
		this.topicTypeId = topicTypeId;
	}

	public List<TopicItemFieldValueData> getTopicFields() {
		return topicFields;
	}

	public void setTopicFields(List<TopicItemFieldValueData> topicFields) {
		this.topicFields = topicFields;
	}

	public TopicTestScriptData getTestScript() {
		return testScript;
	}

	public void setTestScript(TopicTestScriptData testScript) {
		this.testScript = testScript;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	/**
	 * folderId is not among the arguments and stays null, so callers that need a folder must call
	 * setFolderId afterwards. The field list and the test script are both stored by reference.
	 */
	public ImportTopicData(String topicTypeId, List<TopicItemFieldValueData> topicFields,
			TopicTestScriptData testScript) {
		super();
		this.topicTypeId = topicTypeId;
		this.topicFields = topicFields;
		this.testScript = testScript;
	}

	/**
	 * Leaves all four fields null.
	 */
	public ImportTopicData() {
		super();
	}
}
