/*
 * Declares the operations for an account's link types: paged and keyword listings with matching
 * counts, lookups of a type and its per-language titles, queries for the types ordered before,
 * between or after a given one, and seeding of default types. Each listing also has a variant that
 * leaves out the Azure DevOps link type.
 */
package com.ralvetro.qacoverage.service.topic.link.type;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkTypeTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public interface TopicLinkTypeService {

    /**
     * Returns one page of an account's types whose title matches the search text, filtered by the
     * connected user's account language. Pair it with countAllByKeyword for the total.
     */
    List<TopicLinkType> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    int countAllByKeyword(String search, User connectedUser, String accountName);

    List<TopicLinkType> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    List<TopicLinkType> getAll(String accountName);

    TopicLinkType get(UUID id);

    void save(TopicLinkType topicLinkType);

    /**
     * Yields the highest order value among the account's types, or 0 when it has none, so callers
     * add 1 to get the next slot.
     */
    int getLastOrderByAccount(Account account);

    TopicLinkTypeTitle getTitleByTopicLinkTypeIdAndLanguage(UUID id, Language language);

    void saveTitle(TopicLinkTypeTitle title);

    void delete(TopicLinkType topicLinkType);

    List<TopicLinkTypeTitle> getTitlesByLinkTypeId(UUID id);

    List<TopicLinkType> getTopicLinkTypeBeforeSelected(TopicLinkType topicLinkType);

    /**
     * The range of orders returned depends on which of the two types has the larger order.
     */
    List<TopicLinkType> getTopicLinkTypeBetweenSelected(TopicLinkType topicLinkType, TopicLinkType afterTopicLinkType);

    List<TopicLinkType> getTopicLinkTypeAfterSelected(TopicLinkType topicLinkType);

    TopicLinkType getDefaultByTitleAndAccount(String title, String language, Account account);

    /**
     * Seeds the account's built-in link types. The checked exceptions come from hashing category
     * names for on-premise licenses.
     */
    void createTopicLinkDefaultTypes(Account account, String accountType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

    List<TopicLinkType> getAllByTopicCategoryContains(String accountName, String topicCategory);

    List<TopicLinkType> getAllJiraLinkTypes(String accountName);

    List<TopicLinkType> getAllAzureLinkTypes(String accountName);

    void saveTopicLinkType(String title, String titleReverse, String color, Account account,
                           int position, String avatarKey, String linkType, List<TopicCategory> topicCategories);

    /**
     * The five ExceptAzure methods mirror the listings above but exclude types whose link type is
     * the Azure DevOps one.
     */
    List<TopicLinkType> getAllPerPageAndKeywordExceptAzure(int selectedPage, int limit, String search, User connectedUser, String accountName);

    int countAllByKeywordExceptAzure(String search, User connectedUser, String accountName);

    List<TopicLinkType> getAllPerPageExceptAzure(int selectedPage, int limit, User connectedUser, String accountName);

    int countAllExceptAzure(User connectedUser, String accountName);

    List<TopicLinkType> getAllExceptAzure(String accountName);
}
