/*
 * Lists the search settings flagged searchable and looks up one setting by its unique field type
 * name.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTypeSearch;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldTypeSearchRepository extends JpaRepository<TopicFieldTypeSearch, UUID> {
    List<TopicFieldTypeSearch> findByIsSearchableTrue();

    TopicFieldTypeSearch findByName(String name);
}
