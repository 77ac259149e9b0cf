/*
 * Declares the service contract for topic types, the categories they belong to and the mandatory
 * field types linked to each category. Each paged list method pairs with a count method taking the
 * same search and account arguments, so a caller can fetch one page and the total for the same
 * filter. Most topic type lookups are scoped by an account name, while the category and
 * mandatory-field methods work on categories and ids instead.
 */
package com.ralvetro.qacoverage.service.topic.type;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategoryMandatoryField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicTypeService {

    TopicTypeCategory getTopicTypeCategoryByName(String categoryName);

    TopicTypeCategory saveTopicTypeCategory(TopicTypeCategory topicTypeCategory);

    /**
     * Returns null rather than throwing when no topic type has the id.
     */
    TopicType get(UUID id);

    List<TopicType> getAllPerPageByAccountAndKeyword(int selectedPage, int limit, String search,
            User connectedUser, String accountName);

    int countAllByKeywordAndAccount(String search, User connectedUser, String accountName);

    List<TopicType> getAllPerPageByAccount(int selectedPage, int limit, User connectedUser,
            String accountName);

    int countAllByAccount(User connectedUser, String accountName);

    TopicType getTypeByNameAndAccount(String name, String accountName);

    TopicType save(TopicType topicType);

    void delete(TopicType topicType);

    List<TopicType> getAllByAccount(String accountName);

    List<TopicType> getAllByAccountAndTopicCategoryName(String accountName, String categoryName);

    List<TopicTypeCategory> getTopicTypeCategoryByTopicCategoryIn(List<UUID> topicCategories);

    void savetopicTypeCategoryMandatoryField(TopicTypeCategoryMandatoryField topicTypeCategoryMandatoryField);

    List<TopicFieldType> getMandatoryTopicFieldTypesByCategory(TopicTypeCategory category);

    /**
     * Looks up the single link row that marks one field type as mandatory for one category.
     */
    TopicTypeCategoryMandatoryField getMandatoryTopicFieldTypeByCategoryAndFieldType(
            TopicTypeCategory topicTypeCategory, TopicFieldType topicFieldType);
}
