/*
 * Spring Data JPA repository that gives the inherited CRUD and paging operations for
 * SprintFilterTopicType rows keyed by UUID.
 */
package com.ralvetro.qacoverage.persistence.sprint.repository;

import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SprintFilterTopicTypeRepository extends JpaRepository<SprintFilterTopicType, UUID> {

}
