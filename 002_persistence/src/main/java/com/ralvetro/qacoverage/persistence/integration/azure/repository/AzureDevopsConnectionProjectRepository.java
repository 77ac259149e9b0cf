package com.ralvetro.qacoverage.persistence.integration.azure.repository;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Interface AzureDevopsConnectionProjectRepository
 *
 */
public interface AzureDevopsConnectionProjectRepository extends JpaRepository<AzureDevopsConnectionProject,UUID> {

}
