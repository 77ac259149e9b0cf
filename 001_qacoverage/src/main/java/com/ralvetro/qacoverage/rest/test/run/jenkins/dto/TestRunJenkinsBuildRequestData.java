/*
 * Carries the choice of test cases for a build request: a selection type and, for a custom
 * selection, the list of test case ids.
 */
package com.ralvetro.qacoverage.rest.test.run.jenkins.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestRunJenkinsBuildRequestData", description = "TestRunJenkinsBuildRequest  Data Model")
public class TestRunJenkinsBuildRequestData {

    /**
     * The annotation documents CUSTOM and ALL as the values, yet nothing here checks the String or
     * ties tcIds to it.
     */
    @ApiModelProperty(position = 1, value = "tcSelectionType", example = "CUSTOM ; ALL")
    String  tcSelectionType;


    @ApiModelProperty(position = 2, value = "tcIds", example = " UUID, ..  for CUSTOM case")
    List<String>  tcIds;

    public String getTcSelectionType() {
        return tcSelectionType;
    }

    public void setTcSelectionType(String tcSelectionType) {
        this.tcSelectionType = tcSelectionType;
    }

    public List<String> getTcIds() {
        return tcIds;
    }

    public void setTcIds(List<String> tcIds) {
        this.tcIds = tcIds;
    }

    public TestRunJenkinsBuildRequestData(String tcSelectionType, List<String> tcIds) {
        this.tcSelectionType = tcSelectionType;
        this.tcIds = tcIds;
    }

    public TestRunJenkinsBuildRequestData() {
    }
}
