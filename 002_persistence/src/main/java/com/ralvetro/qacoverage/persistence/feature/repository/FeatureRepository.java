/*
 * Spring Data JPA repository for Feature entities keyed by UUID; both extra queries are derived
 * from their method names.
 */
package com.ralvetro.qacoverage.persistence.feature.repository;

import com.ralvetro.qacoverage.persistence.feature.entity.Feature;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeatureRepository extends JpaRepository<Feature, UUID> {
	
	Feature findByName(String name);

	List<Feature> findAllByIdNotIn(List<UUID> ids);
}
