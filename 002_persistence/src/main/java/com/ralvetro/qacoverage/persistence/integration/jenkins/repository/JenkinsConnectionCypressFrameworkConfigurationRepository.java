/*
 * Spring Data JPA repository for JenkinsConnectionCypressFrameworkConfiguration entities keyed by
 * UUID. It adds nothing to the inherited CRUD, paging and sorting methods.
 */
package com.ralvetro.qacoverage.persistence.integration.jenkins.repository;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionCypressFrameworkConfiguration;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface JenkinsConnectionCypressFrameworkConfigurationRepository extends JpaRepository<JenkinsConnectionCypressFrameworkConfiguration, UUID> {

}
