/*
 * Declares persistence operations for JiraConnection records, scoped by account name. It covers
 * paged listing with or without a title keyword and the matching counts, lookup by name, lookup by
 * id, and save and delete.
 */
package com.ralvetro.qacoverage.service.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface JiraConnectionService {
    JiraConnection save (JiraConnection jiraConnection);
    /**
     * The page index goes together with countAllByKeyword, which applies the same filters, for
     * building a paged listing.
     */
    List<JiraConnection> getAllPerPageAndKeyword(int page, int limit, String keyword, User connectedUser, String accountName);
    List<JiraConnection> getAllByAccountName(String accountName);
    int countAllByKeyword(String keyword, User connectedUser, String accountName);
    List<JiraConnection> getAllPerPage(int page, int limit, User connectedUser, String accountName);
    int countAll(User connectedUser, String accountName);
    JiraConnection getByNameAndAccountName (String name, String accountName);
    JiraConnection get (UUID id);
    void delete(JiraConnection jiraConnection);
}
