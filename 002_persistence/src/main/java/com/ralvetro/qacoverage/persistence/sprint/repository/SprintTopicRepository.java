/*
 * Spring Data JPA repository for SprintTopic, the link between a sprint and a topic that carries
 * the topic's order inside the sprint. The order-range finders return slices of a sprint's topics
 * sorted ascending. Each paged finder pairs with a count that takes the same filters on topic key,
 * topic type, category or selected users. The Specification methods take free-form filters, and
 * one of them returns a Page with its total.
 */
package com.ralvetro.qacoverage.persistence.sprint.repository;

import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SprintTopicRepository extends JpaRepository<SprintTopic, UUID> {
    SprintTopic findBySprintIdAndTopicId(UUID sprintId, UUID topicId);

    /**
     * Finds the link for the topic in any sprint other than the given one; a single result is
     * expected, and more than one match raises an error instead of returning.
     */
    SprintTopic findByTopicIdAndSprintIdNot(final UUID topicId, final UUID sprintId);

    SprintTopic findTopBySprintIdOrderByOrderDesc(final UUID sprintId);

    /**
     * Half-open range (afterOrder, beforeEqualOrder]: with 2 and 5 it returns orders 3, 4 and 5.
     * The first argument is matched to the sprint id.
     */
    List<SprintTopic> findAllBySprintIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(final UUID projectId, final int afterOrder, final int beforeEqualOrder);

    /**
     * Both bounds are exclusive: with 2 and 5 only orders 3 and 4 come back.
     */
    List<SprintTopic> findAllBySprintIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(final UUID projectId, final int afterOrder, final int beforeOrder);

    List<SprintTopic> findAllBySprintIdAndOrderGreaterThanOrderByOrderAsc(final UUID projectId, final int afterOrder);

    List<SprintTopic> findAllBySprintIdAndOrderLessThanOrderByOrderAsc(final UUID projectId, final int beforeOrder);

    int countAllBySprintId(final UUID sprintId);

    int countAllBySprintIdAndTopicKey(final UUID sprintId, final String topicKey);

    List<SprintTopic> findAllBySprintIdAndTopicKey(final UUID sprintId, final String topicKey, final Pageable pageable);

    List<SprintTopic> findAllBySprintId(final UUID sprintId, final Pageable pageable);

    SprintTopic findByTopicId(final UUID topicId);

    /**
     * The lower bound is inclusive and the upper is exclusive: with 2 and 5 it returns orders 2, 3
     * and 4.
     */
    List<SprintTopic> findAllBySprintIdAndOrderGreaterThanEqualAndOrderLessThanOrderByOrderAsc(final UUID sprintId, final int afterOrder, final int beforeOrder);

    /**
     * Walks topic.topicType.id and topic.topicSelectedUsers.selectedUser.id; a topic must match
     * both lists.
     */
    List<SprintTopic> findAllBySprintIdAndTopicTopicTypeIdInAndTopicTopicSelectedUsersSelectedUserIdIn(final UUID sprintId, final List<UUID> topicTypeIds, final List<UUID> userIds, final Pageable pageable);

    int countAllBySprintIdAndTopicTopicTypeIdInAndTopicTopicSelectedUsersSelectedUserIdIn(final UUID sprintId, final List<UUID> topicTypeIds, final List<UUID> userIds);

    List<SprintTopic> findAllBySprintIdAndTopicKeyAndTopicTopicTypeIdInAndTopicTopicSelectedUsersSelectedUserIdIn(final UUID sprintId, final String topicKey, final List<UUID> topicTypeIds, final List<UUID> userIds, final Pageable pageable);

    int countAllBySprintIdAndTopicKeyAndTopicTopicTypeIdInAndTopicTopicSelectedUsersSelectedUserIdIn(final UUID sprintId, final String topicKey, final List<UUID> topicTypeIds, final List<UUID> userIds);

    List<SprintTopic> findAllBySprintIdAndTopicTopicTypeIdIn(final UUID sprintId, final List<UUID> topicTypeIds, final Pageable pageable);

    Page<SprintTopic> findAll(final Specification<SprintTopic> specs, final Pageable pageable);

    int count(final Specification<SprintTopic> specification);

    List<SprintTopic> findAll(final Specification<SprintTopic> where);

    int countAllBySprintIdAndTopicTopicCategoryIdIn(final UUID sprintId, final List<UUID> topicCategoryIds);

    List<SprintTopic> findAllBySprintIdAndTopicTopicCategoryIdIn(final UUID sprintId, final List<UUID> topicCategoryIds, final Pageable pageable);
}
