/*
 * Carries a test-run webhook connection between the REST layer and its callers as plain strings,
 * including the ids and titles of three statuses and a webhook key. Two constructors fill
 * different subsets of the fields: one fills the status view and the other fills the webhook key.
 * Any field a constructor does not take is left null. Ids are UUIDs kept as text, and nothing in
 * this class parses or checks them.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

@ApiModel(value="TestRunWebhookConnectionPostData",
        description="TestRunWebhookConnectionPostData  Model")
public class TestRunWebhookConnectionData {
    /**
     * READ_ONLY only affects the generated API documentation; setId below still lets any caller
     * assign the id.
     */
    @ApiModelProperty(position = 1,accessMode = READ_ONLY,value = "id : UUID ; READ ONLY",example = "UUID ; READ ONLY")
    private String id;
    @ApiModelProperty(position = 2,value = "name",example = "name")
    private String name;
    @ApiModelProperty(position = 3,value = "description",example = "description")
    private String description;
    @ApiModelProperty(position = 4,value = " passStatusId : UUID ",example = "UUID")
    private String passStatusId;
    /**
     * The pass and fail status titles are documented as read-only, and the status constructor
     * fills them together with their ids.
     */
    @ApiModelProperty(position = 5,accessMode = READ_ONLY,value = "passStatusTitle ; READ ONLY",example = "passStatusTitle ; READ ONLY")
    private String passStatusTitle;
    @ApiModelProperty(position = 6,value = "failStatusId : UUID ",example = "UUID  ")
    private String failStatusId;
    @ApiModelProperty(position = 7,accessMode = READ_ONLY,value = "failStatusTitle; READ ONLY",example = "failStatusTitle ; READ ONLY")
    private String failStatusTitle;
    @ApiModelProperty(position = 8,value = "pendingStatusId : UUID ",example = "UUID  ")
    private String pendingStatusId;
    @ApiModelProperty(position = 9,value = "pendingStatusTitle ",example = "pendingStatusTitle  ")
    private String pendingStatusTitle;
    /**
     * Set only through the four-argument constructor or its setter; the status constructor leaves
     * it null.
     */
    @ApiModelProperty(position = 10,value = "webhookKey",example = "webhookKey")
    private String webhookKey;

    public String getId() {
        return id;
    }

    public String getPendingStatusId() {
        return pendingStatusId;
    }

    public void setPendingStatusId(String pendingStatusId) {
        this.pendingStatusId = pendingStatusId;
    }

    public String getPendingStatusTitle() {
        return pendingStatusTitle;
    }

    public void setPendingStatusTitle(String pendingStatusTitle) {
        this.pendingStatusTitle = pendingStatusTitle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassStatusTitle() {
        return passStatusTitle;
    }

    public void setPassStatusTitle(String passStatusTitle) {
        this.passStatusTitle = passStatusTitle;
    }

    public String getFailStatusTitle() {
        return failStatusTitle;
    }

    public void setFailStatusTitle(String failStatusTitle) {
        this.failStatusTitle = failStatusTitle;
    }
    public String getWebhookKey() {
        return webhookKey;
    }

    public void setWebhookKey(String webhookKey) {
        this.webhookKey = webhookKey;
    }

    /**
     * Fills the id, name, description and all three status id and title pairs, while webhookKey
     * stays null.
     */
    public TestRunWebhookConnectionData(String id, String name, String description, String passStatusId, String passStatusTitle, String failStatusId, String failStatusTitle, String pendingStatusId, String pendingStatusTitle) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.passStatusId = passStatusId;
        this.passStatusTitle = passStatusTitle;
        this.failStatusId = failStatusId;
        this.failStatusTitle = failStatusTitle;
        this.pendingStatusId = pendingStatusId;
        this.pendingStatusTitle = pendingStatusTitle;
    }

    /**
     * Fills only the id, name, description and webhook key, leaving every status id and title
     * null.
     */
    public TestRunWebhookConnectionData(String id,String name, String description,String webhookKey) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.webhookKey = webhookKey;
    }

    /**
     * Lets a JSON binder create the object and then fill it through setters; every field starts
     * out null.
     */
    public TestRunWebhookConnectionData() {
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
