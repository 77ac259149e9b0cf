/*
 * Builds the view of one Jira issue linked to a topic. It merges the issue fetched from Jira (id,
 * key, fields), the stored JiraLink (link id and topic link type) and the JiraConnection (base url
 * for the browse link). All values are computed once in the constructor; the getters and setters
 * only move them.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import com.ralvetro.qacoverage.persistence.enums.JiraConnectionAuthorizationTypes;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraFields;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;

public class JiraIssueData {

    private Long id;

    private String key;

    private NativeJiraFields fields;

    private String url;

    private TopicLinkTypeData topicLinkType;

    private String jiraLinkId;

    private String jiraIssueTypeIconUrl;


    /**
     * The issue must have fields with an issue type, the link must have an id and a topic link
     * type, and the connection must hold the auth record matching its authorization type; if any
     * is missing, this constructor throws NullPointerException.
     */
    public JiraIssueData(NativeJiraIssue nativeIssue, JiraLink jiraLink, JiraConnection jiraConnection) {
        this.id = nativeIssue.getId();
        this.key = nativeIssue.getKey();
        this.fields = nativeIssue.getFields();
        this.url = ((jiraConnection.getAuthorizationType().equals(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name()))?jiraConnection.getJiraConnection3LOAuth().getUrl():jiraConnection.getJiraConnectionBasicAuth().getServerUrl()) + "/browse/" + nativeIssue.getKey();
        this.topicLinkType = new TopicLinkTypeData(jiraLink.getTopicLinkType());
        this.jiraLinkId = jiraLink.getId().toString();
        this.jiraIssueTypeIconUrl = nativeIssue.getFields().getIssuetype().getIconUrl();
    }

    public JiraIssueData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public NativeJiraFields getFields() {
        return fields;
    }

    public void setFields(NativeJiraFields fields) {
        this.fields = fields;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public TopicLinkTypeData getTopicLinkType() {
        return topicLinkType;
    }

    public void setTopicLinkType(TopicLinkTypeData topicLinkType) {
        this.topicLinkType = topicLinkType;
    }

    public String getJiraLinkId() {
        return jiraLinkId;
    }

    public void setJiraLinkId(String jiraLinkId) {
        this.jiraLinkId = jiraLinkId;
    }

    public String getJiraIssueTypeIconUrl() {
        return jiraIssueTypeIconUrl;
    }

    public void setJiraIssueTypeIconUrl(String jiraIssueTypeIconUrl) {
        this.jiraIssueTypeIconUrl = jiraIssueTypeIconUrl;
    }
}
