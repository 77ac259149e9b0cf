/*
 * Carries a test-case script in one of the types documented on its fields: GHERKIN, PLAIN_TEXT,
 * STEP_BY_STEP or ONE_RICH_STEP. Which fields matter depends on scriptType, as documented:
 * scriptText for the text-based types, scriptSteps for STEP_BY_STEP, and expectedResult only for
 * ONE_RICH_STEP. The model does not enforce these pairings; it only stores what it is given.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "TopicTestScriptData", description = "TopicTestScriptData Data Model")
public class TopicTestScriptData {
	/**
	 * Documented as set only for the single-body types, not for STEP_BY_STEP.
	 */
	@ApiModelProperty(position = 1, value = "scriptId", example = "scriptId: for only GHERKIN, PLAIN_TEXT, ONE_RICH_STEP")
	String scriptId;
	@ApiModelProperty(position = 1, value = "type", example = "type: GHERKIN, PLAIN_TEXT, STEP_BY_STEP,ONE_RICH_STEP")
	String scriptType;
	@ApiModelProperty(position = 2, value = "scriptText", example = "scriptText ; GHERKIN| PLAIN_TEXT | ONE_RICH_STEP cases")
	String scriptText;

	/**
	 * The field name is shorter than the documented property name, oneRichStepExpectedResult.
	 */
	@ApiModelProperty(position = 3, value = "oneRichStepExpectedResult", example = "oneRichStepExpectedResult ; Only for ONE_RICH_STEP")
	String expectedResult;
	
	
	/**
	 * Starts as an empty list, so an instance built with the no-arg constructor never returns null
	 * here unless a setter or the full constructor passes null.
	 */
	@ApiModelProperty(position = 4, value = "scriptSteps", example = "scriptSteps ; STEP_BY_STEP case ")
	List<TopicTestScriptStepData> scriptSteps = new ArrayList<>();
	

    public String getScriptType() {
        return scriptType;
    }


	public String getScriptId() {
		return scriptId;
	}


	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}


	public String getExpectedResult() {
		return expectedResult;
	}


	public void setExpectedResult(String expectedResult) {
		this.expectedResult = expectedResult;
	}


	public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }


    public String getScriptText() {
        return scriptText;
    }


    public void setScriptText(String scriptText) {
        this.scriptText = scriptText;
    }

    public List<TopicTestScriptStepData> getScriptSteps() {
        return scriptSteps;
    }

    public void setScriptSteps(List<TopicTestScriptStepData> scriptSteps) {
        this.scriptSteps = scriptSteps;
    }

    /**
     * Replaces the default empty list with whatever scriptSteps is passed, including null.
     */
    public TopicTestScriptData(String scriptId, String scriptType, String scriptText, String expectedResult,List<TopicTestScriptStepData> scriptSteps) {
        this.scriptId = scriptId;
        this.scriptType = scriptType;
        this.scriptText = scriptText;
        this.expectedResult = expectedResult;
        this.scriptSteps = scriptSteps;
    }

    public TopicTestScriptData() {
        
    }
}
