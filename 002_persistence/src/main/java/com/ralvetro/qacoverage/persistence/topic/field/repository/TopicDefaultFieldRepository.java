/*
 * CRUD repository for default topic fields keyed by UUID. findByName derives a lookup by name and
 * returns null when nothing matches.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicDefaultFieldRepository extends JpaRepository<TopicDefaultField, UUID> {

    TopicDefaultField findByName(String name);
}
