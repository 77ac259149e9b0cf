/*
 * Declares calls to a Jira server: paged project listing and single-project lookup, paged issue
 * search inside a project, fetching one issue and a project's issue types, and creating an issue.
 * It also declares a credential check that asks who the connected user is.
 */
package com.ralvetro.qacoverage.service.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.service.jira.native_dto.IssuesSearchResults;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssueType;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProject;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.jira.native_dto.PageBeanProject;

import java.util.List;

public interface JiraAPIService {

    PageBeanProject getJiraApiProjects(JiraConnection jiraConnection, int page, int limit, String orderBy, String searchTerm) throws Exception;

    NativeJiraProject getJiraApiProject(JiraConnection jiraConnection, Long jiraProjectId) throws Exception;

    IssuesSearchResults getJiraApiIssuesByProject(JiraConnection jiraConnection, int page, int limit, String searchTerm, Long jiraProjectId) throws Exception;

    NativeJiraIssue getJiraApiIssueById(Long issueId, JiraConnection connection) throws Exception;

    List<NativeJiraIssueType> getJiraApiIssueTypes(JiraConnection connection, Long projectId) throws Exception;

    NativeJiraIssue addJiraApiIssue(JiraConnection connection, NativeJiraIssue nativeJiraIssue) throws Exception;

    /**
     * Takes the server address and credentials directly instead of a stored connection, so it
     * works with credentials not yet held in a JiraConnection.
     */
    NativeJiraReporter getConnectedJiraUser(String url, String username, String apiToken) throws Exception;

}
