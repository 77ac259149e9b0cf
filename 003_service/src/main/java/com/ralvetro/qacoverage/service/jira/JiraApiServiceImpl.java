/*
 * Calls the Jira REST endpoints declared by JiraEndpointsClient through Feign, building a new
 * OkHttp-backed client with Jackson decoding and full request logging on every call. Each
 * connection-based method branches on the connection's authorization type. The 3LO branch targets
 * the 3LO URL with a Bearer access token. Every other type targets the basic-auth server URL, with
 * a Basic header built by createBasicHeader from the username and the stored API token after
 * SystemPasswordService decrypts it in integration mode. Issue search first loads the project to
 * learn its key, then builds a JQL query around that key.
 */
package com.ralvetro.qacoverage.service.jira;

import com.ralvetro.qacoverage.persistence.enums.JiraConnectionAuthorizationTypes;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.service.jira.native_dto.IssuesSearchResults;
import com.ralvetro.qacoverage.service.jira.native_dto.JqlIssueSearchCriteria;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssueType;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProject;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.jira.native_dto.PageBeanProject;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;
import com.ralvetro.qacoverage.service.util.jira.JiraEndpointsClient;

import feign.Feign;
import feign.Logger;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.okhttp.OkHttpClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JiraApiServiceImpl implements JiraAPIService {

    /**
     * Decrypts stored basic-auth API tokens; the 3LO branch never uses it, because its access
     * token is sent as stored.
     */
    @Autowired
    private SystemPasswordService systemPasswordService;


    @Override
    public PageBeanProject getJiraApiProjects(JiraConnection jiraConnection, int page, int limit, String orderBy, String searchTerm) throws Exception {
        // startAt is an item offset, not a page number, so page 2 with limit 25 starts at item 50.
        // The sort field sent is always name, and project lead details are expanded.
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("startAt", page * limit);
        queryMap.put("orderBy", "name");
        queryMap.put("query", searchTerm);
        queryMap.put("expand", "lead");
        queryMap.put("maxResults", limit);

        // The authorization type is compared with the enum constant name ignoring case, so
        // jira_3lo_auth also selects this branch. Any other value falls through to basic auth, and
        // a null type throws NullPointerException.
        if (jiraConnection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {
            // Error responses go through JiraErrorDecoder; the client is rebuilt on each call,
            // never cached.
            JiraEndpointsClient client = Feign.builder()
                    .decoder(new JacksonDecoder())
                    .logLevel(feign.Logger.Level.FULL)
                    .client(new feign.okhttp.OkHttpClient())
                    .logger(new Logger.JavaLogger("Jira.logger"))
                    .errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, jiraConnection.getJiraConnection3LOAuth().getUrl());

            return client.getProjects("Bearer " + jiraConnection.getJiraConnection3LOAuth().getAccessToken(), queryMap);

        } else {

            JiraEndpointsClient client = Feign.builder()
                    .decoder(new JacksonDecoder())
                    .logLevel(feign.Logger.Level.FULL)
                    .client(new feign.okhttp.OkHttpClient())
                    .logger(new Logger.JavaLogger("Jira.logger"))
                    .errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, jiraConnection.getJiraConnectionBasicAuth().getServerUrl());

            // The stored token is decrypted on every request before it is encoded into the Basic
            // header value.
            return client.getProjects("Basic " + createBasicHeader(jiraConnection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE)), queryMap);
        }
    }

    @Override
    public NativeJiraReporter getConnectedJiraUser(String serverUrl, String username, String apiToken) throws Exception {

        // Unlike the other calls, no JiraErrorDecoder is set here, so error responses follow
        // Feign's default error handling and raise a FeignException.
        JiraEndpointsClient client = Feign.builder()
                .decoder(new JacksonDecoder())
                .logLevel(feign.Logger.Level.FULL)
                .client(new feign.okhttp.OkHttpClient())
                .logger(new Logger.JavaLogger("Jira.logger"))
                .target(JiraEndpointsClient.class, serverUrl);

        // The apiToken is encoded as given, not decrypted, so callers must pass the plain token.
        return client.getConnectedUser("Basic " + createBasicHeader(username, apiToken));

    }

    @Override
    public NativeJiraProject getJiraApiProject(JiraConnection jiraConnection, Long jiraProjectId) throws Exception {

        if (jiraConnection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {
            JiraEndpointsClient client = Feign.builder()
                    .decoder(new JacksonDecoder())
                    .logLevel(feign.Logger.Level.FULL)
                    .client(new feign.okhttp.OkHttpClient())
                    .logger(new Logger.JavaLogger("Jira.logger"))
                    .errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, jiraConnection.getJiraConnection3LOAuth().getUrl());

            return client.getProject("Bearer " + jiraConnection.getJiraConnection3LOAuth().getAccessToken(), jiraProjectId);

        } else {

            JiraEndpointsClient client = Feign.builder()
                    .decoder(new JacksonDecoder())
                    .logLevel(feign.Logger.Level.FULL)
                    .client(new feign.okhttp.OkHttpClient())
                    .logger(new Logger.JavaLogger("Jira.logger"))
                    .errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, jiraConnection.getJiraConnectionBasicAuth().getServerUrl());

            return client.getProject("Basic " + createBasicHeader(jiraConnection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE)), jiraProjectId);
        }
    }

    /**
     * Returns only the Base64 part of a Basic header, and callers add the "Basic " prefix. For
     * example, username a and token b give "a:b", which encodes to "YTpi".
     */
    public String createBasicHeader(String username, String apiToken) {
        String auth = username + ":" + apiToken;
        byte[] encodedAuth = Base64.encodeBase64(
                auth.getBytes(StandardCharsets.UTF_8));
        // Base64 output is plain ASCII, so turning the bytes back into a String with the default
        // charset is exact.
        String authHeader = new String(encodedAuth);
        return authHeader;
    }

    @Override
    public IssuesSearchResults getJiraApiIssuesByProject(JiraConnection jiraConnection, int page, int limit, String searchTerm, Long jiraProjectId) {
        try {
            // Without a search term the query is only this project filter, with no ORDER BY
            // clause.
            String jqlQuery = " project = " + jiraProjectId;

            // This extra request exists to get the project key for key matching. It runs even when
            // no search term is given, and if it fails the method returns the empty result below.
            NativeJiraProject project = this.getJiraApiProject(jiraConnection, jiraProjectId);

            if (searchTerm != null && !searchTerm.isEmpty()) {

                // escape backslashes and quotes so the term stays inside the JQL string literal
                String escapedSearchTerm = searchTerm.replace("\\", "\\\\").replace("'", "\\'");

                // With project key QA, a term such as QA-12 that has no spaces is treated as an
                // exact issue key. The check uses the raw term, while the query uses the escaped
                // one.
                if (searchTerm.startsWith(project.getKey() + "-") && !searchTerm.contains(" ")) {

                    jqlQuery += " AND (issuekey='" + escapedSearchTerm + "' ) "
                            + "  ORDER BY created DESC";
                } else {
                    // Otherwise the term is searched as text and also tried as a key number: with
                    // key QA, term 12 gives text ~ '12' OR issuekey='QA-12'.
                    String searchTermIssueKey = project.getKey() + "-" + escapedSearchTerm;
                    jqlQuery += " AND (  text ~ '" + escapedSearchTerm + "' OR issuekey='" + searchTermIssueKey + "' ) "
                            + "  ORDER BY created DESC";
                }
            }

            // The offset is again page * limit, and the criteria object is serialized by the
            // JacksonEncoder set on the client.
            JqlIssueSearchCriteria query = new JqlIssueSearchCriteria(page * limit, limit, jqlQuery);

            if (jiraConnection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {
                JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                        .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                        .target(JiraEndpointsClient.class, jiraConnection.getJiraConnection3LOAuth().getUrl());

                return client.getIssuesJQL(query, "Bearer " + jiraConnection.getJiraConnection3LOAuth().getAccessToken());

            } else {

                JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                        .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                        .target(JiraEndpointsClient.class, jiraConnection.getJiraConnectionBasicAuth().getServerUrl());

                return client.getIssuesJQL(query, "Basic " + createBasicHeader(jiraConnection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(jiraConnection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE)));
            }

        } catch (Exception e) {
            // Any failure, whether in the project lookup, decryption or the HTTP call, yields an
            // empty result instead of an exception, so callers cannot tell an error apart from no
            // matches.
            return new IssuesSearchResults();
        }

    }

    @Override
    public NativeJiraIssue getJiraApiIssueById(Long issueId, JiraConnection connection) throws Exception {

        // Limits the returned issue to these fields, sent as the single value
        // issuetype,status,reporter,key,id,summary,priority.
        String[] issueFields = {"issuetype", "status", "reporter", "key", "id", "summary", "priority"};
        Map<String, Object> fields = new HashMap<>();
        fields.put("fields", StringUtils.join(issueFields, ","));

        if (connection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {
            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnection3LOAuth().getUrl());

            return client.getIssueById(issueId, fields, "Bearer " + connection.getJiraConnection3LOAuth().getAccessToken());

        } else {
            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnectionBasicAuth().getServerUrl());

            return client.getIssueById(issueId, fields, "Basic " + createBasicHeader(connection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(connection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE)));
        }

    }

    @Override
    public List<NativeJiraIssueType> getJiraApiIssueTypes(JiraConnection connection, Long projectId) throws Exception {

        if (connection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {

            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnection3LOAuth().getUrl());

            // Takes the issue types of the first project in the response; an empty project list
            // raises IndexOutOfBoundsException.
            return client.getIssueTypes(projectId, "Bearer " + connection.getJiraConnection3LOAuth().getAccessToken()).getProjects().get(0).getIssuetypes();

        } else {

            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnectionBasicAuth().getServerUrl());

            return client.getIssueTypes(projectId, "Basic " + createBasicHeader(connection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(connection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE))).getProjects().get(0).getIssuetypes();
        }
    }

    @Override
    public NativeJiraIssue addJiraApiIssue(JiraConnection connection, NativeJiraIssue nativeJiraIssue) throws Exception {

        if (connection.getAuthorizationType().equalsIgnoreCase(JiraConnectionAuthorizationTypes.JIRA_3LO_AUTH.name())) {
            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnection3LOAuth().getUrl());

            // The issue object is serialized with JacksonEncoder, and Jira's reply is decoded into
            // the returned NativeJiraIssue.
            return client.addJiraIssue(nativeJiraIssue, "Bearer " + connection.getJiraConnection3LOAuth().getAccessToken());
        } else {
            JiraEndpointsClient client = Feign.builder().encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).logLevel(feign.Logger.Level.FULL)
                    .client(new OkHttpClient()).logger(new Logger.JavaLogger("Jira.logger")).errorDecoder(new JiraErrorDecoder())
                    .target(JiraEndpointsClient.class, connection.getJiraConnectionBasicAuth().getServerUrl());

            return client.addJiraIssue(nativeJiraIssue, "Basic " + createBasicHeader(connection.getJiraConnectionBasicAuth().getUsername(), systemPasswordService.decrypt(connection.getJiraConnectionBasicAuth().getApiToken(), SystemPasswordServiceImpl.INTEGRATION_MODE)));
        }
    }

}
