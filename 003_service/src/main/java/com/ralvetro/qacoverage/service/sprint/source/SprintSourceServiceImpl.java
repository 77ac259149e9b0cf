/*
 * Implements sprint source access as direct calls to one repository, where get returns null for an
 * unknown id.
 */
package com.ralvetro.qacoverage.service.sprint.source;

import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.repository.SprintSourceRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SprintSourceServiceImpl implements SprintSourceService {
    @Autowired
    private SprintSourceRepository sprintSourceRepository;

    @Override
    public SprintSource getTypeByName(String name) {
        return sprintSourceRepository.findByName(name);
    }

    @Override
    public SprintSource save(SprintSource sprintSource) {
        return sprintSourceRepository.save(sprintSource);
    }

    @Override
    public List<SprintSource> getByTopicCategoryInAndIdNotIn(List<UUID> usedCategories, List<UUID> usedSprintSources) {
        // With an empty exclusion list the query without the NOT IN condition is used, so an empty
        // list never reaches NOT IN. Otherwise it returns the sources whose topic category is in
        // usedCategories and whose id is not in usedSprintSources.
        return usedSprintSources.isEmpty() ? sprintSourceRepository.findByTopicCategoryIdIn(usedCategories) : 
               sprintSourceRepository.findByIdNotInAndTopicCategoryIdIn(usedSprintSources, usedCategories);
    }

    @Override
    public SprintSource get(UUID id) {
        return sprintSourceRepository.findById(id).orElse(null);
    }
}
