/*
 * Spring Data repository for TopicScreen entities keyed by UUID. It offers derived lookups scoped
 * by account name, counting and paging by Specification, a native delete and the inherited custom
 * detach.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.repository;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TopicScreenRepository extends JpaRepository<TopicScreen, UUID>, TopicScreenCustomRepository{

	int countByName(String name);

	/**
	 * Returns null when nothing matches and throws if more than one screen shares the name within
	 * the account.
	 */
	TopicScreen findByNameAndAccountName(String name, String accountName);

	List<TopicScreen> findAllByAccountName(String accountName);

	Page<TopicScreen> findAllByAccountName(String accountName, Pageable pageable);

	int count(Specification<TopicScreen> spec);

	Page<TopicScreen> findAll(Specification<TopicScreen> spec,  Pageable pageable);

	/**
	 * Native SQL delete: it skips entity cascades and leaves already loaded instances in the
	 * persistence context.
	 */
	@Modifying
	@Query(value="DELETE FROM qacoverage_topic_screen WHERE id = ?1", nativeQuery = true)
	void deleteById(UUID id);

}
