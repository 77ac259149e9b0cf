/*
 * Queries topics by folder, parent topic, project, account and category, ordering by position,
 * version, key or creation time. Many lookups keep only the first row of an ordering and return
 * null when nothing matches. The Order-bounded lists return siblings in a folder after, before or
 * between positions. The detachTopic operation comes from the custom fragment, not from a derived
 * query.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicRepository extends JpaRepository<Topic, UUID>, TopicCustomRepository {
	Page<Topic> findAll(Specification<Topic> spec, Pageable pageable);

	int count(Specification<?> spec);

	/**
	 * Returns the topic with the highest order in the folder, or null for an empty folder.
	 */
	Topic findTopByFolderIdOrderByOrderDesc(UUID folderId);

	Topic findTopByTopicCategoryIdAndProjectIdOrderByKeyDesc(UUID topicCategoryId, UUID projectId);

	/**
	 * With topics at orders 1 to 5, passing 2 returns 3, 4 and 5 in ascending order.
	 */
	List<Topic> findAllByFolderIdAndOrderGreaterThanOrderByOrderAsc(UUID folderId, int order);

	/**
	 * Both bounds are strict: with minOrder 2 and maxOrder 5, it returns orders 3 and 4.
	 */
	List<Topic> findAllByFolderIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID folderId, int minOrder,
																					int maxOrder);

	/**
	 * Differs from the previous query only by including maxOrder: bounds 2 and 5 return 3, 4 and
	 * 5.
	 */
	List<Topic> findAllByFolderIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID folderId, int minOrder,
																						 int maxOrder);

	/**
	 * Returns the topics placed before the given order, lowest first.
	 */
	List<Topic> findAllByFolderIdAndOrderLessThanOrderByOrderAsc(UUID folderId, int order);

	Topic findOne(Specification<Topic> specification);

	Topic findTopByIdOrderByVersionDesc(UUID id);

	List<Topic> findAll(Specification<Topic> specification, Sort sort);

	Topic findTopByParentTopicIdOrderByOrderDesc(UUID parentTopicId);

	/**
	 * Picks the highest version among topics that share this key. The variant at the same name
	 * with a project id narrows the search to one project.
	 */
	Topic findTopByKeyOrderByVersionDesc(String topicKey);

	/**
	 * Returns the child topics of the parent positioned after the given order, lowest first.
	 */
	List<Topic> findAllByParentTopicIdAndOrderGreaterThanOrderByOrderAsc(UUID parentTopicId, int order);

	Topic findTopByTopicCategoryIdAndProjectIdOrderByCreatedAtDesc(UUID topicCategoryId, UUID projectId);

	Topic findTopByTopicCategoryIdAndProjectIdAndParentTopicIdOrderByCreatedAtDesc(UUID topicCategoryId, UUID projectId, UUID parentTopic);

	/**
	 * ParentTopicIdNotNull keeps only child topics, and among them the most recently created in
	 * the project.
	 */
	Topic findTopByProjectIdAndParentTopicIdNotNullOrderByCreatedAtDesc(UUID projectId);

	/**
	 * Follows folder to project to account, so topics are grouped by the account of their folder's
	 * project.
	 */
	List<Topic> findAllByFolderProjectAccountId(UUID accountId);

	List<Topic> findAll(Specification<Topic> specification);

	/**
	 * NotLike treats the string as a LIKE pattern, so % and _ act as wildcards. Ascending version
	 * ordering returns the lowest version at that position.
	 */
	Topic findTopByFolderIdAndOrderAndTopicTypeTopicTypeCategoryNameNotLikeOrderByVersion(UUID folderId, int order, String topicTypeCategoryName);

	/**
	 * Considers only the top-level topics of the folder and returns the one with the highest
	 * order.
	 */
	Topic findTopByFolderIdAndParentTopicIdIsNullOrderByOrderDesc(UUID folderId);

	Topic findTopByTopicCategoryIdAndProjectIdAndParentTopicIdAndVersionOrderByCreatedAtDesc(UUID topicCategoryId, UUID projectId, UUID parentTopicId, int version);

	Topic findTopByKeyAndProjectIdOrderByVersionDesc(String topicKey, UUID projectId);

	List<Topic> findAllByFolderId(UUID topicFolderId, Specification<Topic> topicSpecification, Pageable pageable);

	/**
	 * Returns the next topic created strictly after createdAt. For topics created at 10:00, 10:05
	 * and 10:10, a createdAt of 10:05 gives the one from 10:10.
	 */
	Topic findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtGreaterThanOrderByCreatedAtAsc(UUID topicCategoryId,
			UUID projectId, boolean isLastVersion, Timestamp createdAt);

	/**
	 * Mirror of the previous query: strictly earlier, newest first, so the same example gives the
	 * topic from 10:00.
	 */
	Topic findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtLessThanOrderByCreatedAtDesc(UUID topicCategoryId,
			UUID projectId, boolean isLastVersion, Timestamp createdAt);

	/**
	 * Counts through project to account, so it covers every project of the account.
	 */
	Integer countByProjectAccountIdAndTopicCategoryId(UUID accountId, UUID topicCategoryId);

	List<Topic> findAllByProjectId(UUID projectId);

	Topic findTopByTopicCategoryNameOrderByCreatedAtDesc(String topicCategoryName);

	/**
	 * Matches both names exactly through the project's account and the topic's category, and
	 * returns the newest topic.
	 */
	Topic findTopByProjectAccountNameAndTopicCategoryNameOrderByCreatedAtDesc(String accountName,
			String topicCategoryName);

	Topic findTopByProjectIdAndTopicCategoryNameOrderByCreatedAtDesc(UUID projectId,
			String topicCategoryName);
}
