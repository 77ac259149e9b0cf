/*
 * Spring service that passes each feature call to FeatureRepository, with two behaviours of its
 * own: an empty exclusion list returns every feature, and an unknown id yields null.
 */
package com.ralvetro.qacoverage.service.feature;

import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.feature.repository.FeatureRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeatureServiceImpl implements FeatureService {
    @Autowired
    private FeatureRepository featureRepository;

    @Override
    public List<Feature> getFeaturesNotIn(List<UUID> ids) {
        // With an empty list there is nothing to exclude, so every feature is returned instead of
        // querying with an empty collection; ids must not be null.
        if (ids.isEmpty())
            return featureRepository.findAll();

        return featureRepository.findAllByIdNotIn(ids);
    }

    @Override
    public Feature getByName(String featureName) {
        return featureRepository.findByName(featureName);
    }

    @Override
    public Feature save(Feature feature) {
        return featureRepository.save(feature);
    }

    @Override
    public Feature getById(UUID id) {
        return featureRepository.findById(id).orElse(null);
    }

}
