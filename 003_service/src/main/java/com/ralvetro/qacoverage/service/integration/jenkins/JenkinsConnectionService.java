/*
 * Declares the persistence operations for an account's Jenkins connections: lookup by id, name or
 * webhook token, listing, paging and keyword search with matching counts, token generation, and
 * removal of each test framework configuration. The listing and counting calls scope every query
 * to the account name. A page and its count describe the same rows only when the matching pair is
 * used: getAllPerPage with countAll, and getAllPerPageAndKeyword with countAllByKeyword.
 */
package com.ralvetro.qacoverage.service.integration.jenkins;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionCypressFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionKatalonFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionRobotFrameworkConfiguration;

import java.util.List;
import java.util.UUID;

/**
 * Stored Jenkins connections of an account. Talking to the Jenkins server itself is left to
 * JenkinsRestClient.
 */
public interface JenkinsConnectionService {

    /**
     * Returns null when no connection has the id.
     */
    JenkinsConnection get(UUID id);

    /**
     * Also used for updates; the framework configurations are saved with the connection.
     */
    JenkinsConnection save(JenkinsConnection jenkinsConnection);

    /**
     * Removes the stored connection; whether rows that still refer to it stop the removal depends
     * on the database constraints.
     */
    void delete(JenkinsConnection jenkinsConnection);

    /**
     * Returns null when the account has no connection of that name.
     */
    JenkinsConnection getByNameAndAccountName(String name, String accountName);

    /**
     * Returns null when no connection carries the token.
     */
    JenkinsConnection getByWebhookToken(String webhookToken);

    /**
     * Every connection of the account, unpaged and with no sort applied.
     */
    List<JenkinsConnection> getAll(String accountName);

    /**
     * Page 0 is the first page, newest first.
     */
    List<JenkinsConnection> getAllPerPage(int selectedPage, int limit, String accountName);

    /**
     * Counts the rows that getAll would return, which is what getAllPerPage pages through; for
     * example, 23 connections at limit 10 give pages 0 to 2.
     */
    int countAll(String accountName);

    /**
     * Page 0 is the first page, newest first. The keyword is matched against name, description,
     * displayed username and webhook token.
     */
    List<JenkinsConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String search, String accountName);

    /**
     * Uses the same criteria as getAllPerPageAndKeyword, so the count matches its pages.
     */
    int countAllByKeyword(String search, String accountName);

    /**
     * Returns a new random token only; callers must set it on the connection and save it.
     */
    String generateWebHookToken(UUID jenkinsConnectionId);

    /**
     * Does nothing for null, so callers may pass a connection's absent configuration.
     */
    void deleteRobotConfiguration(JenkinsConnectionRobotFrameworkConfiguration configuration);

    /**
     * Does nothing for null. Also clears the connection's reference to the configuration.
     */
    void deleteKatalonConfiguration(JenkinsConnectionKatalonFrameworkConfiguration configuration);

    /**
     * Does nothing for null. Also clears the connection's reference to the configuration.
     */
    void deleteCypressConfiguration(JenkinsConnectionCypressFrameworkConfiguration configuration);
}
