/*
 * Carries one test-result status for a topic: its id, title, color and the number of test cases
 * with that status. It holds values only and runs no logic. The Swagger annotations order and
 * describe the fields in the generated API docs.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicTestResultStatusData {

    /**
     * The READ_ONLY mark only changes the generated docs, and setId can still assign any value.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID" + " ;  READ_ONLY", example = "UUID" + "  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "statusTitle", example = "statusTitle")
    String statusTitle;

    @ApiModelProperty(position = 3, value = "color", example = "color")
    String color;

    /**
     * This is a primitive int, so an object built with the no-argument constructor reports 0 test
     * cases, never null.
     */
    @ApiModelProperty(position = 4, value = "testCasesNb", example = "testCasesNb")
    int testCasesNb;

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    public TopicTestResultStatusData(String id, String statusTitle, String color, int testCasesNb) {
        this.id = id;
        this.statusTitle = statusTitle;
        this.color = color;
        this.testCasesNb = testCasesNb;
    }

    public TopicTestResultStatusData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getTestCasesNb() {
        return testCasesNb;
    }

    public void setTestCasesNb(int testCasesNb) {
        this.testCasesNb = testCasesNb;
    }
}
