/*
 * Repository for category screens that mirrors the category repository. It has order-range queries
 * scoped to one category, a native delete, and a lookup that spans schema and topic type.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectMenuTopicCategoryScreenRepository extends JpaRepository<ProjectMenuTopicCategoryScreen, UUID> {

    /**
     * Highest-order screen of the category, or null when the category has none.
     */
    ProjectMenuTopicCategoryScreen findTopByProjectMenuTopicCategoryIdOrderByOrderDesc(UUID projectMenuTopicCategoryId);

    List<ProjectMenuTopicCategoryScreen> findAllByProjectMenuTopicCategoryIdAndOrderLessThanOrderByOrderAsc(UUID projectMenuTopicCategoryId, int order);

    List<ProjectMenuTopicCategoryScreen> findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID projectMenuTopicCategoryId, int minOrder, int maxOrder);

    /**
     * Both bounds are exclusive: with minOrder 2 and maxOrder 5, it returns orders 3 and 4.
     */
    List<ProjectMenuTopicCategoryScreen> findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID projectMenuTopicCategoryId, int minOrder, int maxOrder);

    List<ProjectMenuTopicCategoryScreen> findAllByProjectMenuTopicCategoryIdAndOrderGreaterThanOrderByOrderAsc(UUID projectMenuTopicCategoryId, int order);

    @Override
    @Modifying
    @Query(value = "DELETE FROM qacoverage_project_menu_topic_category_screen WHERE id = ?1" , nativeQuery = true)
    void deleteById(UUID id);

    /**
     * Follows screen to category to schema id, and screen to topic type screen to topic type id;
     * returns null when nothing matches.
     */
    ProjectMenuTopicCategoryScreen findByProjectMenuTopicCategoryProjectMenuSchemaIdAndTopicTypeScreenTopicTypeId(UUID projectMenuSchemaId, UUID topicTypeId);

}
