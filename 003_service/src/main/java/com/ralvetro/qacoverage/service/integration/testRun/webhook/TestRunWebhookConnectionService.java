/*
 * Declares account-scoped management of webhook connections: lookup by name, id or token, save and
 * delete, plain and keyword-filtered listing with paging and counts, and creation of a new webhook
 * token.
 */
package com.ralvetro.qacoverage.service.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;

import java.util.List;
import java.util.UUID;

public interface TestRunWebhookConnectionService {

    TestRunWebhookConnection getByNameAndAccountName(String name, String accountName);

    TestRunWebhookConnection save(TestRunWebhookConnection testRunWebhookConnection);

    String generateWebHookToken(UUID testRunWebhookConnectionId);

    TestRunWebhookConnection get(UUID id);

    List<TestRunWebhookConnection> getAll(String accountName);

    int countAll(String accountName);

    int countAllByKeyword(String search, String accountName);

    /**
     * selectedPage and limit select one page of the keyword search; countAllByKeyword gives the
     * matching total for the same search and account.
     */
    List<TestRunWebhookConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String search, String accountName);

    List<TestRunWebhookConnection> getAllPerPage(int selectedPage, int limit, String accountName);

    void delete(TestRunWebhookConnection testRunWebhookConnection);

    TestRunWebhookConnection getByWebhookToken(String webhookToken);

}
