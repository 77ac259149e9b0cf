/*
 * Declares the operations on topic field statuses and their per-language titles. It covers paged
 * listing scoped to an account name, with or without a title keyword, and counts that match each
 * listing so callers can build a pager. It also covers lookups by id, saving and deleting statuses
 * and titles, and choosing statuses by whether their ids fall inside or outside given id
 * collections.
 */
package com.ralvetro.qacoverage.service.topic.field.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface TopicFieldStatusService {

    /**
     * selectedPage is zero-based. The keyword is combined with the language of the connected
     * user's account.
     */
    List<TopicFieldStatus> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    /**
     * Uses the same three filters as getAllPerPageAndKeyword, so its result is the total for that
     * listing's pages.
     */
    int countAllByKeyword(String search, User connectedUser, String accountName);

    List<TopicFieldStatus> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    List<TopicFieldStatusTitle> getTitlesByFieldStatusId(UUID id);

    TopicFieldStatus get(UUID id);

    TopicFieldStatus save(TopicFieldStatus topicFieldStatus);

    TopicFieldStatusTitle getTitleByTopicFieldStatusIdAndLanguage(UUID fieldStatusId, Language language);

    TopicFieldStatusTitle saveTitle(TopicFieldStatusTitle title);

    void delete(TopicFieldStatus topicFieldStatus);

    List<TopicFieldStatus> getByAccountAndIdNotIn(String accountName, List<UUID> usedTopicFieldStatuses);

    List<TopicFieldStatus> getAll(User connectedUser, String accountName);

    /**
     * Keeps statuses whose id is in menuStatuses but not in usedStatuses.
     */
    List<TopicFieldStatus> getStatusesNotUsed(Set<UUID> usedStatuses, Set<UUID> menuStatuses);

    /**
     * Matches the exact title text in the given language code for the account, and yields null
     * when no such title exists.
     */
    TopicFieldStatus getByAccountAndTitleAndLanguage(Account account, String language, String title);

}
