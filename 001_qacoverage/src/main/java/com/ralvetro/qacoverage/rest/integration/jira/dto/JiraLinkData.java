/*
 * Describes links between Jira issues and a topic link type within one Jira project, in two
 * shapes. In the batch shape, built from a project and link type, issuesIds are appended through
 * addIssueId. In the single-link shape, it holds one issueId and the stored link's id as a string.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JiraLinkData {

    /**
     * Starts empty rather than null, so addIssueId works right after either constructor; duplicate
     * ids are kept.
     */
    private List<Long> issuesIds = new ArrayList<>();

    private String linkTypeId;

    private Long jiraProjectId;

    private Long issueId;

    private String jiraLinkId;

    public JiraLinkData() {
    }

    public JiraLinkData(Long jiraProjectId, String linkTypeId) {
        this.linkTypeId = linkTypeId;
        this.jiraProjectId = jiraProjectId;
    }

    public JiraLinkData(String linkTypeId, Long jiraProjectId, Long issueId, UUID jiraLinkId) {
        this.linkTypeId = linkTypeId;
        this.jiraProjectId = jiraProjectId;
        this.issueId = issueId;
        // jiraLinkId must be non-null, since toString is called on it.
        this.jiraLinkId = jiraLinkId.toString();
    }

    public List<Long> getIssuesIds() {
        return issuesIds;
    }

    public void setIssuesIds(List<Long> issuesIds) {
        this.issuesIds = issuesIds;
    }

    public String getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    public Long getJiraProjectId() {
        return jiraProjectId;
    }

    public void setJiraProjectId(Long jiraProjectId) {
        this.jiraProjectId = jiraProjectId;
    }

    public void addIssueId(Long jiraIssueId) {
        this.issuesIds.add(jiraIssueId);
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getJiraLinkId() {
        return jiraLinkId;
    }

    public void setJiraLinkId(String jiraLinkId) {
        this.jiraLinkId = jiraLinkId;
    }
}
