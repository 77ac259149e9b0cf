/*
 * Declares a Feign client for Jira REST API version 3 endpoints covering project search and
 * lookup, JQL issue search, single-issue reads, issue type metadata, issue creation and the
 * current user. Each method's path is appended to the base URL the client is built with. The
 * Authorization header receives the token argument verbatim, so the caller must supply the full
 * value including its scheme prefix.
 */
package com.ralvetro.qacoverage.service.util.jira;

import com.ralvetro.qacoverage.service.jira.native_dto.IssuesSearchResults;
import com.ralvetro.qacoverage.service.jira.native_dto.JqlIssueSearchCriteria;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProject;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProjectIssueType;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.jira.native_dto.PageBeanProject;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

/**
 * Class to handle the endpoints requests
 *
 */
public interface JiraEndpointsClient {

    @RequestLine("GET /rest/api/3/project/search")
    @Headers({"Authorization: {bearerToken}"})
    PageBeanProject getProjects(@Param("bearerToken") String bearerToken, @QueryMap Map<String, Object> queryParams) throws Exception;

    @RequestLine("GET /rest/api/3/project/{jiraProjectId}")
    @Headers({"Authorization: {bearerToken}"})
    NativeJiraProject getProject(@Param("bearerToken") String bearerToken, @Param("jiraProjectId") Long projectId) throws Exception;

    /**
     * Search criteria travel as the JSON body rather than as query parameters, so long JQL strings
     * are not bounded by URL length.
     */
    @RequestLine("POST /rest/api/3/search")
    @Headers({"Authorization: {bearerToken}", "Content-Type: application/json", "Accept: application/json"})
    IssuesSearchResults getIssuesJQL(JqlIssueSearchCriteria criteria, @Param("bearerToken")String bearerToken) throws Exception;

    @RequestLine("GET /rest/api/3/issue/{issueId}")
    @Headers({"Authorization: {bearerToken}", "Content-Type: application/json", "Accept: application/json"})   
    NativeJiraIssue getIssueById(@Param("issueId") Long issueId, @QueryMap Map<String, Object> queryParams, @Param("bearerToken") String bearerToken) throws Exception;

    /**
     * The query string is written into the request line itself, with projectId expanded into it,
     * so issue types are always requested with expand=issuetypes.
     */
    @RequestLine("GET /rest/api/3/issue/createmeta?projectIds={projectId}&expand=issuetypes")
    @Headers({"Authorization: {bearerToken}","Content-Type: application/json", "Accept: application/json"})   
    NativeJiraProjectIssueType getIssueTypes(@Param("projectId") Long projectId,@Param("bearerToken") String bearerToken) throws Exception;


    @RequestLine("POST /rest/api/3/issue")
    @Headers({"Authorization: {bearerToken}","Content-Type: application/json", "Accept: application/json"})  
    NativeJiraIssue addJiraIssue(NativeJiraIssue nativeJiraIssue, @Param("bearerToken") String bearerToken) throws Exception;

    /**
     * Unlike the other calls this takes encodedBasicKey, which also goes into the header
     * unchanged.
     */
    @RequestLine("GET /rest/api/3/myself")
    @Headers({"Authorization: {encodedBasicKey}"})    
    NativeJiraReporter getConnectedUser(@Param("encodedBasicKey") String encodedBasicKey) throws Exception;


   
}
