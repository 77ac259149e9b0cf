/*
 * Flattens a JiraConnectionProject entity into ids for the REST layer. Its own id and its
 * connection's id become strings, and the project id of every linked JiraProject is collected in
 * iteration order.
 */
package com.ralvetro.qacoverage.rest.integration.jira.dto;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;

import java.util.ArrayList;
import java.util.List;

public class JiraConnectionProjectData {
    private String id;


    /**
     * Neither constructor sets this, so it stays false unless setHasJiraConnection is called.
     */
    private boolean hasJiraConnection;

    private String jiraConnectionId;


    /**
     * Initialized eagerly so the entity constructor can append to it and a default-built object
     * returns an empty list; setJiraProjectsIds can still replace it with null.
     */
    private List<Long> jiraProjectsIds = new ArrayList<>();

    public JiraConnectionProjectData(JiraConnectionProject jiraConnectionProject) {
        this.id = jiraConnectionProject.getId().toString();
        this.jiraConnectionId = jiraConnectionProject.getJiraConnection().getId().toString();
        for (JiraProject jP:jiraConnectionProject.getJiraProjects()){
            this.jiraProjectsIds.add(jP.getProjectId());
        }
    }

    public JiraConnectionProjectData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJiraConnectionId() {
        return jiraConnectionId;
    }

    public void setJiraConnectionId(String jiraConnectionId) {
        this.jiraConnectionId = jiraConnectionId;
    }

    public boolean isHasJiraConnection() {
        return hasJiraConnection;
    }

    public void setHasJiraConnection(boolean hasJiraConnection) {
        this.hasJiraConnection = hasJiraConnection;
    }

    public List<Long> getJiraProjectsIds() {
        return jiraProjectsIds;
    }

    public void setJiraProjectsIds(List<Long> jiraProjectsIds) {
        this.jiraProjectsIds = jiraProjectsIds;
    }
}
