/*
 * Repository for menu categories, made mostly of derived queries that fetch one schema's
 * categories in ascending order within order ranges.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectMenuTopicCategoryRepository extends JpaRepository<ProjectMenuTopicCategory, UUID> {

    /**
     * Returns the category with the highest order in the schema, or null when the schema has none.
     */
    ProjectMenuTopicCategory findTopByProjectMenuSchemaIdOrderByOrderDesc(UUID projectMenuSchemaId);

    List<ProjectMenuTopicCategory> findAllByProjectMenuSchemaIdAndOrderLessThanOrderByOrderAsc(UUID projectMenuSchemaId, int order);

    /**
     * Lower bound exclusive, upper bound inclusive: with minOrder 2 and maxOrder 5, it returns
     * orders 3, 4 and 5.
     */
    List<ProjectMenuTopicCategory> findAllByProjectMenuSchemaIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID projectMenuSchemaId, int minOrder, int maxOrder);

    List<ProjectMenuTopicCategory> findAllByProjectMenuSchemaIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID projectMenuSchemaId, int minOrder, int maxOrder);

    List<ProjectMenuTopicCategory> findAllByProjectMenuSchemaIdAndOrderGreaterThanOrderByOrderAsc(UUID projectMenuSchemaId, int order);

    ProjectMenuTopicCategory findByProjectMenuSchemaIdAndTopicCategoryName(UUID projectMenuSchemaId, String name);

    /**
     * Deletes by native SQL without loading the entity, so the title and screen cascades declared
     * on the entity mapping do not run.
     */
    @Override
    @Modifying
    @Query(value = "DELETE FROM qacoverage_project_menu_topic_category WHERE id = ?1" , nativeQuery = true)
    void deleteById(UUID id);
}
