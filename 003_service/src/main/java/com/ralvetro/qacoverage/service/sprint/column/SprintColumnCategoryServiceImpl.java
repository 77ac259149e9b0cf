/*
 * Spring service that forwards each sprint column category call directly to
 * SprintColumnCategoryRepository and adds no checks of its own. The only transformation is in
 * getById, which turns an empty Optional into null.
 */
package com.ralvetro.qacoverage.service.sprint.column;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintColumnCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.SprintColumnCategoryRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SprintColumnCategoryServiceImpl implements SprintColumnCategoryService {

    /**
     * Field-injected by Spring, so the repository is only set once the bean is created by the
     * container.
     */
    @Autowired
    private SprintColumnCategoryRepository sprintColumnCategoryRepository;

    @Override
    public SprintColumnCategory getSprintColumnCategoryByName(String name) {
        // Returns the repository's single-result name lookup as is.
        return sprintColumnCategoryRepository.findByName(name);
    }

    @Override
    public void saveSprintColumnCategory(SprintColumnCategory sprintColumnCategory) {
        sprintColumnCategoryRepository.save(sprintColumnCategory);
    }

    @Override
    public List<SprintColumnCategory> getAllCategories() {
        return sprintColumnCategoryRepository.findAll();
    }

    @Override
    public SprintColumnCategory getById(UUID sprintColumnCategoryId) {
        // An unknown id returns null, so callers must null-check rather than handle an Optional.
        return sprintColumnCategoryRepository.findById(sprintColumnCategoryId).orElse(null);
    }
}
