/*
 * Spring Data repository for TopicType that combines derived queries scoped by account name,
 * specification-based paging and counting, and the custom detach method.
 */
package com.ralvetro.qacoverage.persistence.topic.type.repository;

import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTypeRepository extends JpaRepository<TopicType, UUID>, TopicTypeCustomRepository {

	Page<TopicType> findAllByAccountName(String accountName, Pageable pageable);

	int count(Specification<TopicType> spec);

	/**
	 * The name must match exactly, while Containing wraps the category name in wildcards for a
	 * LIKE match.
	 */
	int countByNameAndTopicTypeCategoryNameContaining(String name, String topicTypeCategoryName);
	
	/**
	 * Returns null when no topic type in that account has the name.
	 */
	TopicType findByNameAndAccountName(String name, String accountName);

	Page<TopicType> findAll(Specification<TopicType> typeResultJiraEntityKeyStatusJiraEntityKeyNameJiraEntityKey,
			Pageable defaultPageable);

	List<TopicType> findAllByAccountName(String accountName);

}
