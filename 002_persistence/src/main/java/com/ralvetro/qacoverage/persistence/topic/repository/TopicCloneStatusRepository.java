/*
 * Offers only the inherited JpaRepository CRUD, paging and sorting for TopicCloneStatus rows keyed
 * by UUID.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicCloneStatusRepository extends JpaRepository<TopicCloneStatus, UUID> {
}
