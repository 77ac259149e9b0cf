/*
 * Stores media entities. Save returns the managed result, which can be a different instance from
 * the argument when the entity already exists.
 */
package com.ralvetro.qacoverage.persistence.repository;

import com.ralvetro.qacoverage.persistence.entity.Media;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository layer for {@link com.ralvetro.qacoverage.persistence.entity.Media}
 */
public interface MediaRepository extends JpaRepository<Media, UUID> {


	@Override
	Media save(Media media);
}
