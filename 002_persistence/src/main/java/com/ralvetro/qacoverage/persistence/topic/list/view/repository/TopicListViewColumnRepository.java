/*
 * Spring Data JPA repository that finds every list view column showing a given topic field, either
 * across all views or only in views belonging to the given projects.
 */
package com.ralvetro.qacoverage.persistence.topic.list.view.repository;

import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicListViewColumnRepository extends JpaRepository<TopicListViewColumn, UUID> {

    List<TopicListViewColumn> findAllByTopicFieldIdAndTopicListViewProjectIdIn(UUID topicFieldId, Set<UUID> projectsId);

    List<TopicListViewColumn> findAllByTopicFieldId(UUID topicFieldId);
}
