/*
 * Spring Data JPA repository for the per-language titles of topic link types, looked up by link
 * type id, or by exact title and language code within given link type ids.
 */
package com.ralvetro.qacoverage.persistence.topic.link.type.repository;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkTypeTitle;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicLinkTypeTitleRepository extends JpaRepository<TopicLinkTypeTitle, UUID> {

    TopicLinkTypeTitle findByTopicLinkTypeIdAndLanguageId(UUID id, UUID languageId);

    List<TopicLinkTypeTitle> findByTopicLinkTypeId(UUID topicLinkTypeId);

    /**
     * Returns null when nothing matches, and raises an exception when more than one row matches.
     */
    TopicLinkTypeTitle findByTitleAndLanguageCodeAndTopicLinkTypeIdIn(
        String title,
        String languageCode,
        List<UUID> topicLinkTypeIds
    );

    TopicLinkTypeTitle findByTitleAndLanguageCodeAndTopicLinkTypeIdInAndTopicLinkTypeLinkType(
        String title,
        String languageCode,
        List<UUID> topicLinkTypeIds,
        String linkType
    );
}
