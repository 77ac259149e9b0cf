/*
 * Spring Data JPA repository for topic list views that finds one view by user, project and
 * category, given by id or name, or lists the views of one or several projects.
 */
package com.ralvetro.qacoverage.persistence.topic.list.view.repository;

import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListView;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicListViewRepository  extends JpaRepository<TopicListView, UUID> {

    TopicListView findByUserIdAndProjectIdAndTopicCategoryId(UUID userId, UUID projectId, UUID folderId);

    TopicListView findByUserIdAndProjectIdAndTopicCategoryName(UUID userId, UUID id, String categoryName);

    List<TopicListView> findAllByProjectId(UUID projectId);

    List<TopicListView> findAllByProjectIdIn(Set<UUID> projectsId);
}
