/*
 * Derived queries that list the saved topic filters for a project and category. They can also
 * narrow by owner and by the public or visible flag, and each result is sorted by creation time,
 * oldest first.
 */
package com.ralvetro.qacoverage.persistence.topic.filter.repository;

import com.ralvetro.qacoverage.persistence.topic.filter.entity.TopicFilter;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFilterRepository
    extends JpaRepository<TopicFilter, UUID> {

  /**
   * Parameters bind in the order of the name: owner id, project id, category id, then the public
   * flag. OrderByCreatedAt gives the ascending sort.
   */
  List<TopicFilter> findAllByOwnerIdAndProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(
      UUID owner, UUID projectId, UUID topicCategoryId, boolean isPublic);

  List<TopicFilter> findAllByProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(UUID projectId,
      UUID topicCategoryId, boolean isPublic);

  /**
   * Same as the query above, but it filters on isVisible instead of isPublic, so a caller can ask
   * for the owner's shown or hidden filters.
   */
  List<TopicFilter> findAllByOwnerIdAndProjectIdAndTopicCategoryIdAndIsVisibleOrderByCreatedAt(
      UUID ownerId, UUID projectId, UUID topicCategoryId, boolean isVisible);

  List<TopicFilter> findAllByOwnerIdAndProjectIdAndTopicCategoryIdOrderByCreatedAt(UUID id,
      UUID projectId, UUID topicCategoryId);

  List<TopicFilter> findAllByProjectIdAndTopicCategoryIdOrderByCreatedAt(UUID projectId,
      UUID topicCategoryId);

}
