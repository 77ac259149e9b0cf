/*
 * Converts JiraLink entities into single-link JiraLinkData, one per link in the same order, and
 * stores a total passed in separately.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;

import java.util.ArrayList;
import java.util.List;

public class JiraLinkListData {

    private List<JiraLinkData> jiraLinks = new ArrayList<>();

    private int total;

    public JiraLinkListData(List<JiraLink> jiraIssuesLinks, int total) {
        for (JiraLink jiraLink : jiraIssuesLinks) {
            // Each link needs a topic link type with an id, a Jira project and an id of its own,
            // or this line throws NullPointerException.
            JiraLinkData jLD = new JiraLinkData(jiraLink.getTopicLinkType().getId().toString(), jiraLink.getJiraProject().getProjectId(), jiraLink.getIssueId(), jiraLink.getId());
            this.jiraLinks.add(jLD);
        }
        this.total = total;
    }

    public JiraLinkListData() {
    }

    public List<JiraLinkData> getJiraLinks() {
        return jiraLinks;
    }

    public void setJiraLinks(List<JiraLinkData> jiraLinks) {
        this.jiraLinks = jiraLinks;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
