/*
 * Spring Data repository for mandatory-field links, with derived queries that filter on the nested
 * ids of the category and of the field type.
 */
package com.ralvetro.qacoverage.persistence.topic.type.repository;

import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicTypeCategoryMandatoryField;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTypeCategoryMandatoryFieldRepository
		extends JpaRepository<TopicTypeCategoryMandatoryField, UUID> {

	List<TopicTypeCategoryMandatoryField> findByTopicTypeCategoryId(UUID topicTypeCategoryId);

	/**
	 * Returns null when no link matches. If several links share the pair, Spring Data throws
	 * instead of picking one.
	 */
	TopicTypeCategoryMandatoryField findByFieldTypeIdAndTopicTypeCategoryId(UUID fieldTypeId,
			UUID topicTypeCategoryId);

}
