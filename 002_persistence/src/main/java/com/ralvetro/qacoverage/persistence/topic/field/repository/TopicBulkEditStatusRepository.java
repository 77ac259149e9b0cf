/*
 * Spring Data repository giving standard CRUD and paging for bulk-edit status records keyed by
 * UUID.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicBulkEditStatusRepository extends JpaRepository<TopicBulkEditStatus, UUID> {
}
