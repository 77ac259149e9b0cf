package com.ralvetro.qacoverage.persistence.integration.azure.repository;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionAuthorization;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Interface AzureDevopsConnectionAuthorizationRepository
 *
 */
public interface AzureDevopsConnectionAuthorizationRepository extends JpaRepository<AzureDevopsConnectionAuthorization,UUID> {

}
