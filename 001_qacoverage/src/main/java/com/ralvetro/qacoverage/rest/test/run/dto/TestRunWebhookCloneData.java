/*
 * Holds the three strings of a webhook clone request; nothing is resolved or validated here, so an
 * unknown key or a malformed UUID passes through unchanged.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Body of the webhook clone call: which test run to clone (its key, or "last"), optionally within
 * which project (its key) and into which folder (UUID).
 */
@ApiModel(value = "TestRunWebhookCloneData", description = "TestRun Webhook Clone Data Model")
public class TestRunWebhookCloneData {
    /**
     * Either a test run key or the literal "last"; any other string is stored as well.
     */
    @ApiModelProperty(position = 1, value = "id : test run key || last", example = "last")
    private String id;
    /**
     * null when omitted, since there is no default.
     */
    @ApiModelProperty(position = 2, value = "projectId : project key (optional)", example = "projectId")
    private String projectId;
    /**
     * Also null when omitted; the UUID format is not checked here.
     */
    @ApiModelProperty(position = 3, value = "folderId : UUID (optional)", example = "UUID")
    private String folderId;

    public TestRunWebhookCloneData() {
    }

    /**
     * Three Strings in the order id, projectId, folderId; e.g. passing the project key first would
     * store it as the test run id.
     */
    public TestRunWebhookCloneData(String id, String projectId, String folderId) {
        this.id = id;
        this.projectId = projectId;
        this.folderId = folderId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
