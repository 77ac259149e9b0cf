/*
 * Declares feature lookups by id, by name and by exclusion from an id list, plus saving.
 */
package com.ralvetro.qacoverage.service.feature;

import com.ralvetro.qacoverage.persistence.feature.entity.Feature;

import java.util.List;
import java.util.UUID;

public interface FeatureService {
    List<Feature> getFeaturesNotIn(List<UUID> ids);

    Feature getByName(String featureName);

    Feature save(Feature feature);

    Feature getById(UUID id);
}
