package com.ralvetro.qacoverage.service.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

/**
 * Connection queries are each scoped to one account name. Paged methods take a zero-based page
 * index, and a count method is meant to give the total for the matching paged list.
 */
public interface AzureDevopsConnectionService {

    /**
     * Save an azure connection
     *
     * @param azureDevopsConnection
     * @return the saved connection
     */
    AzureDevopsConnection save(AzureDevopsConnection azureDevopsConnection);

    /**
     * Return all azure connections per page filtered with name
     *
     * @param selectedPage
     * @param limit (to use with front table pagination)
     * @param search
     * @param connectedUser
     * @return
     */
    List<AzureDevopsConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    /**
     * Return all azure connections of the given account
     *
     * @param accountName
     * @return
     */
    List<AzureDevopsConnection> getAllByAccountName(String accountName);

    /**
     * Count all azure connections filtered with name
     *
     * @param search
     * @param connectedUser
     * @return
     */
    int countAllByKeyword(String search, User connectedUser, String accountName);

    /**
     * Return all azure connections of the given account per page
     *
     * @param selectedPage
     * @param limit (to use with front table pagination)
     * @param connectedUser
     *
     * @return
     */
    List<AzureDevopsConnection> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName);

    /**
     * Count all azure connections of the given account
     *
     * @param connectedUser
     *
     * @return
     */
    int countAll(User connectedUser, String accountName);

    /**
     * Check if azure name exists
     *
     * @param azurename
     * @param organisationAccName
     *
     * @return
     */
    AzureDevopsConnection getByNameAndAccountName(String azurename, String organisationAccName);

    /**
     * Returns null, not an exception, when no connection has this id, so callers must check for
     * null.
     */
    AzureDevopsConnection get(UUID id);

    /**
     * Removes the connection row through the repository.
     */
    void delete(AzureDevopsConnection azureDevopsConnection);
}
