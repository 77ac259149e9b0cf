/*
 * Offers only the inherited JpaRepository CRUD, paging and sorting for TopicExportStatus rows
 * keyed by UUID.
 */
package com.ralvetro.qacoverage.persistence.topic.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicExportStatusRepository extends JpaRepository<TopicExportStatus, UUID> {
}
