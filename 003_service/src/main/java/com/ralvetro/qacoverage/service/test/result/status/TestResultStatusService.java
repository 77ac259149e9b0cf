/*
 * Declares management of an account's test result statuses and their per-language titles. It
 * covers paged and keyword-filtered listing with matching counts, lookup by id, weight or default
 * title, saving and deleting, and range queries over the statuses' integer order positions. It
 * also seeds an account with its default statuses.
 */
package com.ralvetro.qacoverage.service.test.result.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatusTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TestResultStatusService {
    List<TestResultStatus> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    int countAllByKeyword(String search, User connectedUser, String accountName);

    List<TestResultStatus> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    List<TestResultStatus> getAll(User connectedUser, String accountName);

    TestResultStatus get(UUID id);

    void save(TestResultStatus testResultStatus);

    int getLastOrderByAccount(Account connectedUserAccount);

    TestResultStatusTitle getTitleByTestResultStatusIdAndLanguage(UUID id, Language language);

    void saveTitle(TestResultStatusTitle title);

    void delete(TestResultStatus testResultStatus);

    List<TestResultStatusTitle> getTitlesByStatusId(UUID id);

    List<TestResultStatus> getTestResultStatusBeforeSelected(TestResultStatus testResultStatus);

    /**
     * Returns the statuses lying strictly between the two positions, plus the second status itself
     * when its order is the higher one.
     */
    List<TestResultStatus> getTestResultStatusBetweenSelected(TestResultStatus selectedTestResultStatus, TestResultStatus afterSelectedTestResultStatus);

    List<TestResultStatus> getTestResultStatusAfterSelected(TestResultStatus selectedTestResultStatus);

    TestResultStatus getDefaultByTitleAndAccount(String title, String language, Account account);

    TestResultStatus getByAccountAndWeight(Account account, Integer weight);

    /**
     * Creates whichever default statuses the account does not yet have under their English titles.
     */
    void createTestResultDefaultStatuses(Account account);
}
