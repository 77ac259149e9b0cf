/*
 * Selects which parts of a test run to copy when cloning: test cases, linked tickets, Jenkins
 * connection, assignees and attachments, each as a separate flag. The flags are boxed Booleans, so
 * any of them can be null when a request omits it. Whatever reads them must handle null before
 * unboxing.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TestRunCloneData", description = "TestRun Clone Data Model")
public class TestRunCloneData {
    /**
     * Stays null when absent, and unboxing a null in a condition throws NullPointerException.
     */
    @ApiModelProperty(position = 1, value = "cloneTestCases", example = "cloneTestCases")
    private Boolean cloneTestCases;
    @ApiModelProperty(position = 2, value = "cloneLinkedTickets", example = "cloneLinkedTickets")
    private Boolean cloneLinkedTickets;
    @ApiModelProperty(position = 3, value = "cloneJenkinsConnection", example = "cloneJenkinsConnection")
    private Boolean cloneJenkinsConnection;
    @ApiModelProperty(position = 4, value = "cloneAssignees", example = "cloneAssignees")
    private Boolean cloneAssignees;
    @ApiModelProperty(position = 5, value = "cloneAttachments", example = "cloneAttachments")
    private Boolean cloneAttachments;

    /**
     * Returns the stored Boolean without applying a default, so null reaches the caller.
     */
    public Boolean getCloneTestCases() {
        return cloneTestCases;
    }

    /**
     * Like the other getters, this passes null through unchanged.
     */
    public Boolean getCloneAttachments() {
        return cloneAttachments;
    }

    /**
     * Accepts null, which leaves the flag unset rather than false.
     */
    public void setCloneAttachments(Boolean cloneAttachments) {
        this.cloneAttachments = cloneAttachments;
    }

    public void setCloneTestCases(Boolean cloneTestCases) {
        this.cloneTestCases = cloneTestCases;
    }

    public Boolean getCloneLinkedTickets() {
        return cloneLinkedTickets;
    }

    public void setCloneLinkedTickets(Boolean cloneLinkedTickets) {
        this.cloneLinkedTickets = cloneLinkedTickets;
    }

    public Boolean getCloneJenkinsConnection() {
        return cloneJenkinsConnection;
    }

    public void setCloneJenkinsConnection(Boolean cloneJenkinsConnection) {
        this.cloneJenkinsConnection = cloneJenkinsConnection;
    }

    public Boolean getCloneAssignees() {
        return cloneAssignees;
    }

    public void setCloneAssignees(Boolean cloneAssignees) {
        this.cloneAssignees = cloneAssignees;
    }
}
