/*
 * Carries an import request as a mutable bean: the chosen step ids, plus one script type that
 * those steps are expected to share. It is filled through setters or the two-argument constructor.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Steps of other test cases to import into a test case, and the script type they must all have.
 */
@ApiModel(value = "TopicTestScriptImportStepData", description = "Topic test script import steps Data Model")
public class TopicTestScriptImportStepData {

    /**
     * The type is given by name, as in the documented STEP_BY_STEP. It is a plain String, so an
     * unknown name is not refused by this class.
     */
    @ApiModelProperty(position = 1, value = "scriptType", example = "STEP_BY_STEP")
    String scriptType;

    /**
     * The list reference is stored as passed. It stays null when the body leaves the field out.
     */
    @ApiModelProperty(position = 2, value = "stepIds : [UUID]", example = "[UUID]")
    List<String> stepIds;

    public TopicTestScriptImportStepData(String scriptType, List<String> stepIds) {
        this.scriptType = scriptType;
        this.stepIds = stepIds;
    }

    public TopicTestScriptImportStepData() {

    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public List<String> getStepIds() {
        return stepIds;
    }

    public void setStepIds(List<String> stepIds) {
        this.stepIds = stepIds;
    }
}
