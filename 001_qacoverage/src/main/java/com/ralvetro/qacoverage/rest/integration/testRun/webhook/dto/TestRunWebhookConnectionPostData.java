/*
 * Holds the client-supplied fields of a test-run webhook connection: a name, a description and the
 * ids of three statuses, all kept as text. Unlike the response model it has no id, no titles and
 * no webhook key, so a body of this type cannot set any of those.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value="TestRunWebhookConnectionPostData",
        description="TestRunWebhookConnectionPostData  Model")
public class TestRunWebhookConnectionPostData {
    @ApiModelProperty(position = 1,value = "name",example = "name")
    private String name;
    @ApiModelProperty(position = 2,value = "description",example = "description")
    private String description;
    /**
     * Status ids are UUID strings that nothing here parses, so a malformed value passes through
     * unchanged until some other code converts it.
     */
    @ApiModelProperty(position = 3,value = " passStatusId : UUID ",example = "UUID")
    private String passStatusId;
    @ApiModelProperty(position = 4,value = "failStatusId : UUID ",example = "UUID  ")
    private String failStatusId;
    @ApiModelProperty(position = 5,value = "pendingStatusId : UUID ",example = "UUID  ")
    private String pendingStatusId;

    public String getPendingStatusId() {
        return pendingStatusId;
    }

    public void setPendingStatusId(String pendingStatusId) {
        this.pendingStatusId = pendingStatusId;
    }

    /**
     * Sets all five fields at once; the no-argument constructor below leaves them null so they can
     * be filled through setters instead.
     */
    public TestRunWebhookConnectionPostData(String name, String description, String passStatusId, String failStatusId, String pendingStatusId) {
        this.name = name;
        this.description = description;
        this.passStatusId = passStatusId;
        this.failStatusId = failStatusId;
        this.pendingStatusId = pendingStatusId;
    }

    public TestRunWebhookConnectionPostData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassStatusId() {
        return passStatusId;
    }

    public void setPassStatusId(String passStatusId) {
        this.passStatusId = passStatusId;
    }

    public String getFailStatusId() {
        return failStatusId;
    }

    public void setFailStatusId(String failStatusId) {
        this.failStatusId = failStatusId;
    }
}
