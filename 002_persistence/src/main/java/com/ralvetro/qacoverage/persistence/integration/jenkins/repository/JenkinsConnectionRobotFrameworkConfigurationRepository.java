/*
 * Spring Data JPA repository for JenkinsConnectionRobotFrameworkConfiguration entities keyed by
 * UUID. It adds nothing to the inherited CRUD, paging and sorting methods.
 */
package com.ralvetro.qacoverage.persistence.integration.jenkins.repository;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionRobotFrameworkConfiguration;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface JenkinsConnectionRobotFrameworkConfigurationRepository extends JpaRepository<JenkinsConnectionRobotFrameworkConfiguration, UUID> {

}
