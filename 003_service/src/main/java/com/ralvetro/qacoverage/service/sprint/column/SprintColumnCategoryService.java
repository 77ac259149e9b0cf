/*
 * Declares lookup and save for sprint column categories, by name or UUID or as a full list,
 * implemented by SprintColumnCategoryServiceImpl.
 */
package com.ralvetro.qacoverage.service.sprint.column;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;

import java.util.List;
import java.util.UUID;

public interface SprintColumnCategoryService {

    SprintColumnCategory getSprintColumnCategoryByName(String name);

    void saveSprintColumnCategory(SprintColumnCategory sprintColumnCategory);

    List<SprintColumnCategory> getAllCategories();

    SprintColumnCategory getById(UUID sprintColumnCategoryId);
}
