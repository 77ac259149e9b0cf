/*
 * Declares the service contract for topic type screens, with listing, counting and name lookup
 * scoped by account name. The paged keyword and plain listings each pair with a count taking the
 * same arguments, and get returns null for an unknown id.
 */
package com.ralvetro.qacoverage.service.topic.type.screen;

import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicTypeScreenService {

    int countAllByAccount(User connectedUser, String accountName);

    List<TopicTypeScreen> getAllPerPageByAccountAndKeyword(int selectedPage, int limit,
            String search, User connectedUser, String accountName);

    int countAllByKeywordAndAccount(String search, User connectedUser, String accountName);

    List<TopicTypeScreen> getAllPerPageByAccount(int selectedPage, int limit, User connectedUser,
            String accountName);

    List<TopicTypeScreen> getAllByAccount(String accountName);

    TopicTypeScreen get(UUID id);

    TopicTypeScreen getByNameAndAccountName(String name, String accountName);

    TopicTypeScreen save(TopicTypeScreen topicTypeScreen);

    void delete(TopicTypeScreen topicTypeScreen);

    /**
     * Lists the account's screens whose topic type id is not in the given list; an empty list
     * returns all of them.
     */
    List<TopicTypeScreen> getByAccountAndTopicTypeNotIn(String accountName,
            List<UUID> usedTopicTypes);

}
