/*
 * Spring Data JPA repository for AzureDevopsLink entities. Its derived queries filter on the
 * linked topic through the topicLinker.id path.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.repository;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Interface AzureDevopsLinkRepository
 *
 */
public interface AzureDevopsLinkRepository extends JpaRepository<AzureDevopsLink,UUID>{

	int countByTopicLinkerId(UUID topicId);

	Page<AzureDevopsLink> findByTopicLinkerId(UUID topicId, Pageable pagable);

	List<AzureDevopsLink> findByTopicLinkerId(UUID topicId);

	/**
	 * Returns a single link; more than one match for the pair makes the derived query throw.
	 */
	AzureDevopsLink findByWorkItemIdAndTopicLinkerId(int workItemId, UUID topicId);

	AzureDevopsLink findByIdAndTopicLinkerId(UUID topicLinkId, UUID topicId);

}
