package com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A repository for sprint column categories
 *
 * @see SprintColumnCategory
 */
public interface SprintColumnCategoryRepository extends JpaRepository<SprintColumnCategory, UUID> {
    /**
     * Returns the sprint column category with the given name
     *
     * @param name the name to search for
     * @return the sprint column category
     */
    SprintColumnCategory findByName(String name);
}
