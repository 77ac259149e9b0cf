/*
 * Spring Data JPA repository for AzureDevopsProject entities, with a lookup by Azure project id
 * within one AzureDevopsConnectionProject.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.repository;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsProject;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Interface AzureDevopsProjectRepository.
 *
 */
public interface AzureDevopsProjectRepository extends JpaRepository<AzureDevopsProject,UUID>{

	AzureDevopsProject findByProjectIdAndAzureConnectionProjectId(String projectId, UUID azureConnectionProjectId);

}
