/*
 * Spring Data JPA repository for AzureDevopsConnection entities, with paging and counting by
 * specification, plus lookups scoped to an account name.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.repository;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Interface AzureDevopsConnectionRepository
 *
 */
public interface AzureDevopsConnectionRepository extends JpaRepository<AzureDevopsConnection,UUID> {


	Page<AzureDevopsConnection> findAll(Specification<AzureDevopsConnection> azureDevopsConnections, Pageable pageable);

	int count(Specification<AzureDevopsConnection> azureDevopsConnections);

	/**
	 * Returns a Slice, which carries no total count, unlike the Page returned by findAll.
	 */
	Slice<AzureDevopsConnection> findAllByAccountName(String accountName, Pageable pagable);

	AzureDevopsConnection findByNameAndAccountName(String connectionName, String accountName);

	/**
	 * Unpaged overload that returns every connection of the account.
	 */
	List<AzureDevopsConnection> findAllByAccountName(String name);
}
