/*
 * Holds a request to link a list of numeric issue identifiers, together with a project identifier
 * and a link type identifier string; no field carries validation annotations.
 */
package com.ralvetro.qacoverage.rest.test.run.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LinkJiraIssuesData {

    @ApiModelProperty(position = 1, value = "jiraIssuesIds", example = "jiraIssuesIds")
    List<Long> issuesIds;

    /**
     * Has no constructor parameter, so it stays null unless the setter or a binder fills it.
     */
    String topicLinkTypeId;

    Long jiraProjectId;

    /**
     * Stores the list reference as given, so a null or empty list passes through unchanged and the
     * link type stays null.
     */
    public LinkJiraIssuesData(List<Long> issuesIds, Long jiraProjectId) {
        this.issuesIds = issuesIds;
        this.jiraProjectId = jiraProjectId;
    }

    public LinkJiraIssuesData() {
    }

    public Long getJiraProjectId() {
        return jiraProjectId;
    }

    public void setJiraProjectId(Long jiraProjectId) {
        this.jiraProjectId = jiraProjectId;
    }

    public List<Long> getIssuesIds() {
        return issuesIds;
    }

    public void setIssuesIds(List<Long> issuesIds) {
        this.issuesIds = issuesIds;
    }

    public String getTopicLinkTypeId() {
        return topicLinkTypeId;
    }

    public void setTopicLinkTypeId(String topicLinkTypeId) {
        this.topicLinkTypeId = topicLinkTypeId;
    }
}
