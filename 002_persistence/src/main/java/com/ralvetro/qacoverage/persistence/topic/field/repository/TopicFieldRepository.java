/*
 * Queries topic fields by account name, by field type plus account, or by Specification, with
 * paged and unpaged variants.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldRepository extends JpaRepository<TopicField, UUID> {

    int count(Specification<TopicField> specification);

    Page<TopicField> findAllByAccountName(String accountName, Pageable page);

    Page<TopicField> findAll(Specification<TopicField> spec, Pageable page);

    List<TopicField> findAllByAccountName(String accountName);

    /**
     * Returns the account's fields whose ids are not among the given ones.
     */
    List<TopicField> findAllByAccountNameAndIdNotIn(String accountName, List<UUID> ids);

    TopicField findByFieldTypeNameAndAccountName(String fieldTypeName, String accountName);

    /**
     * Matches on the type name, a title's language code and text, and the account name, walking
     * the topicFieldTitles association.
     */
    List<TopicField> getByFieldTypeNameAndTopicFieldTitlesLanguageCodeAndTopicFieldTitlesTitleAndAccountName(String name, String code, String title, String accountName);
}
