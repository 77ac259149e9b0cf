/*
 * CRUD repository for field types. findByName looks up a type by its unique name column and
 * returns null when none exists.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldTypeRepository extends JpaRepository<TopicFieldType, UUID> {

    TopicFieldType findByName(String name);
}
