/*
 * Reads the media linked to topics, paged or in full per topic, by media id, or filtered by a
 * visibility flag.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicMediaRepository extends JpaRepository<TopicMedia, UUID> {
    Page<TopicMedia> findAllByTopicId(UUID topicId, Pageable pageable);
    /**
     * Unpaged, so every media row of the topic is loaded at once.
     */
    List<TopicMedia> findAllByTopicId(UUID topicId);
    /**
     * Returns null when no row references this media id, and throws if several rows do.
     */
    TopicMedia findByMediaId(UUID mediaId);
    Page<TopicMedia> findAll(Specification<TopicMedia> findall, Pageable pageable);
    int count(Specification<TopicMedia> findall);
    /**
     * The flag is matched exactly, so passing false returns only the media whose visible flag is
     * false.
     */
    Page<TopicMedia> findAllByTopicIdAndIsVisible(UUID topicId, boolean isTopicVisible, Pageable pageable);
}
