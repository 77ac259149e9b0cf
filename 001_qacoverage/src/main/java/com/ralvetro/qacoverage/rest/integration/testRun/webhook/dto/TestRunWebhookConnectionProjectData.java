/*
 * Pairs the id of a project-to-connection link with the id of the connection it points to, both as
 * UUID strings, for the link endpoints.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto;

import io.swagger.annotations.ApiModelProperty;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

public class TestRunWebhookConnectionProjectData {
    /**
     * The link's own id, filled from the saved link in responses. The save endpoint ignores any
     * value sent here in a request body and reads only the connection id.
     */
    @ApiModelProperty(position = 1,accessMode = READ_ONLY,value = "id : UUID ; READ ONLY",example = "UUID ; READ ONLY")
    private String id;
    @ApiModelProperty(position = 2,value = "testRunWebhookConnectionId : UUID ",example = "UUID ")
    private String testRunWebhookConnectionId;
    public TestRunWebhookConnectionProjectData(String id, String testRunWebhookConnectionId) {
        this.id = id;
        this.testRunWebhookConnectionId = testRunWebhookConnectionId;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTestRunWebhookConnectionId() {
        return testRunWebhookConnectionId;
    }

    public void setTestRunWebhookConnectionId(String testRunWebhookConnectionId) {
        this.testRunWebhookConnectionId = testRunWebhookConnectionId;
    }



    /**
     * Leaves both fields null, which is the body returned when a project has no link.
     */
    public TestRunWebhookConnectionProjectData() {
    }
}
