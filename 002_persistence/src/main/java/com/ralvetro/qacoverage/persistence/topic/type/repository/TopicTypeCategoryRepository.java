/*
 * Spring Data repository that looks up TopicTypeCategory rows by their unique name or by a set of
 * parent topic category ids, optionally sorted by name ascending.
 */
package com.ralvetro.qacoverage.persistence.topic.type.repository;

import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTypeCategoryRepository extends JpaRepository<TopicTypeCategory, UUID> {

	TopicTypeCategory findByName(String name);

	List<TopicTypeCategory> findByTopicCategoryIdIn(List<UUID> categoryId);

	List<TopicTypeCategory> findByTopicCategoryIdInOrderByNameAsc(List<UUID> ids);

}
