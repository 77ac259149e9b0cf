/*
 * Repository for per-language category titles with two derived lookups and a native delete.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryTitle;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProjectMenuTopicCategoryTitleRepository extends JpaRepository<ProjectMenuTopicCategoryTitle, UUID> {

    /**
     * Walks from title to category to schema id, matching the title text and the language code.
     */
    ProjectMenuTopicCategoryTitle findByProjectMenuTopicCategoryProjectMenuSchemaIdAndTitleAndLanguageCode(UUID projectMenuSchemaId, String title, String languageCode);

    /**
     * Returns one category's title for a language, or null.
     */
    ProjectMenuTopicCategoryTitle findByProjectMenuTopicCategoryIdAndLanguageCode(UUID projectMenuTopicCategoryId, String languageCode);

    @Override
    @Modifying
    @Query(value = "DELETE FROM qacoverage_project_menu_topic_category_title WHERE id = ?1" , nativeQuery = true)
    void deleteById(UUID id);

}
