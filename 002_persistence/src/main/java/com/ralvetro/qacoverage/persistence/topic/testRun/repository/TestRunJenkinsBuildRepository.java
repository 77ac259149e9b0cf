/*
 * Spring Data JPA repository for Jenkins build records keyed by UUID, queried through the Jenkins
 * connection each build belongs to; the query methods are derived from their names.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsBuild;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunJenkinsBuildRepository extends JpaRepository<TestRunJenkinsBuild, UUID> {
    /**
     * Returns the newest build of the connection by creation time, or null when it has none.
     */
    TestRunJenkinsBuild findTopByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(UUID id);

    List<TestRunJenkinsBuild> findAllByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(UUID id);

    int countAllByTestRunJenkinsConnectionIdOrderByCreatedAtDesc(UUID id);

    List<TestRunJenkinsBuild> findAllByTestRunJenkinsConnectionId(UUID testRunJenkinsConnectionId, Pageable pageable);
}
