/*
 * Queries topic folders scoped by project and topic category, mostly the siblings under one parent
 * in ascending order. The Order-bounded variants select siblings after, before or between
 * positions. With siblings at orders 1 to 5, GreaterThan 2 gives 3, 4 and 5; GreaterThan 2 with
 * LessThanEqual 4 gives 3 and 4; GreaterThan 2 with LessThan 4 gives only 3. When a null parent id
 * is passed, Spring Data turns the equality into IS NULL, so the query matches folders that have
 * no parent.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFolderRepository extends JpaRepository<TopicFolder, UUID> {
	List<TopicFolder> findAllByProjectIdAndTopicCategoryId(UUID projectId, UUID topicCategoryId);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder);
	/**
	 * Matches on the parent alone, across every project and category.
	 */
	List<TopicFolder> findByParentTopicFolderIdOrderByOrderAsc(UUID parentFolderId);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder, int order);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder, int minOrder, int maxOrder);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder, int minOrder, int maxOrder);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderLessThanOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder, int order);
	/**
	 * Returns the sibling with the highest order, or null when the parent has no child folders.
	 */
	TopicFolder findTopByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderDesc(UUID projectId, UUID topicCategoryId, UUID parentFolderId);
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndChildrenTopicFoldersTitleOrderByOrderAsc(UUID topicCategoryId, UUID projectId, UUID parentFolder, String title);
	/**
	 * TitleContaining wraps the title in wildcards for a LIKE match. Case sensitivity depends on
	 * the database.
	 */
	List<TopicFolder> findAllByProjectIdAndTopicCategoryIdAndTitleContainingOrderByOrderAsc(UUID topicCategoryId, UUID projectId, String title);
	/**
	 * Follows folder to project to account and matches the account name exactly.
	 */
	List<TopicFolder> findAllByProjectAccountName(String accountName);
}
