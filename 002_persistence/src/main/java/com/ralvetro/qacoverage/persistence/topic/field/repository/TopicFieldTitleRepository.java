/*
 * Looks up topic field titles by field, by field and language, or by language code and title text
 * within an account, optionally narrowed to one field type name.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldTitleRepository extends JpaRepository<TopicFieldTitle, UUID> {

    List<TopicFieldTitle> findByTopicFieldId(UUID topicId);

    TopicFieldTitle findByTopicFieldIdAndLanguageId(UUID fieldId, UUID languageId);

    /**
     * Returns a single result, so Spring Data throws when more than one field of the account
     * matches.
     */
    TopicFieldTitle findByLanguageCodeAndTitleAndTopicFieldAccountId(String code, String title, UUID accountId);

    TopicFieldTitle findByLanguageCodeAndTitleAndTopicFieldAccountIdAndTopicFieldFieldTypeName(String code, String title, UUID accountId, String fieldTypeName);
}
