/*
 * Looks up topic categories with Spring Data derived queries, either by exact name or by leaving
 * out a given set of ids.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicCategoryRepository extends JpaRepository<TopicCategory, UUID> {
    /**
     * Returns null when no category has this name, and Spring Data throws rather than picking one
     * when several match.
     */
    TopicCategory findByName(String name);

    List<TopicCategory> findAllByIdNotIn(List<UUID> ids);
}
