/*
 * Spring Data JPA repository with only the inherited CRUD and paging operations for Jenkins
 * connection entities keyed by UUID.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsConnection;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunJenkinsConnectionRepository  extends JpaRepository<TestRunJenkinsConnection, UUID> {
}
