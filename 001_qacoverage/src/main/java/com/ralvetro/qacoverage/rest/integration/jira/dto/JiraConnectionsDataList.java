/*
 * Pairs a list of JiraConnectionData with a separate total. The constructor stores both as given,
 * so a total of 40 with 10 entries is accepted unchanged.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicfieldDataList", description = "Topic field Data List Model")

public class JiraConnectionsDataList {

    @ApiModelProperty(position = 1,
            value = "total",
            example = "total")
    int total;

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list show
     * through here.
     */
    @ApiModelProperty(position = 2,
            value = "JiraConnections",
            example = "JiraConnections")
    List<JiraConnectionData> JiraConnections;

    public JiraConnectionsDataList(int total, List<JiraConnectionData> JiraConnections) {
        this.total = total;
        this.JiraConnections = JiraConnections;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<JiraConnectionData> getJiraConnections() {
        return JiraConnections;
    }

    public void setJiraConnections(List<JiraConnectionData> jiraConnections) {
        JiraConnections = jiraConnections;
    }

    public JiraConnectionsDataList() {
    }
    
}
