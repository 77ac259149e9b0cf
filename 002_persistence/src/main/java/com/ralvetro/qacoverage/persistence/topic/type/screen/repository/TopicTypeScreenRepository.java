/*
 * Spring Data repository for TopicTypeScreen, with account-scoped derived queries, specification
 * paging and counting, the custom detach, and an overridden deleteById.
 */
package com.ralvetro.qacoverage.persistence.topic.type.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicTypeScreenRepository
		extends JpaRepository<TopicTypeScreen, UUID>, TopicTypeScreenCustomRepository {

	Page<TopicTypeScreen> findAll(Specification<TopicTypeScreen> screenResultJiraEntityKeyStatusJiraEntityKeyNameJiraEntityKey, Pageable defaultPageable);

	Page<TopicTypeScreen> findAllByAccountName(String accountName, Pageable defaultPageable);

	int count(Specification<TopicTypeScreen> spec);

	TopicTypeScreen findByNameAndAccountName(String name, String accountName);

	List<TopicTypeScreen> findAllByAccountName(String accountName);

	@Override
	@Modifying
	@Query(nativeQuery = true, value = "DELETE FROM qacoverage_topic_type_screen WHERE id = ?1")
	void deleteById(UUID id);

	/**
	 * Returns the account's screens whose topic type id is not in the given list.
	 */
	List<TopicTypeScreen> findAllByAccountNameAndTopicTypeIdNotIn(String accountName, List<UUID> topicTypesIds);
}
