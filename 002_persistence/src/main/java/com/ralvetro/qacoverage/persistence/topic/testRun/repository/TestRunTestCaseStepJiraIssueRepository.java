/*
 * Spring Data JPA repository for Jira issues linked to executed test run steps, found by step, by
 * the step's test run test case or by its test run, and listed oldest first when ordered.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunTestCaseStepJiraIssueRepository extends JpaRepository<TestRunTestCaseStepJiraIssue, UUID> {
    Page<TestRunTestCaseStepJiraIssue> findAllByTestRunTestCaseStepId(UUID testRunTestCaseStepId, Pageable pageable);

    int countByTestRunTestCaseStepId(UUID testRunTestCaseStepId);

    List<TestRunTestCaseStepJiraIssue> findAllByTestRunTestCaseStepId(UUID testRunTestCaseStepId);

    /**
     * The method name walks from the step to its test run test case, then to that test run, and
     * filters on the run's id.
     */
    List<TestRunTestCaseStepJiraIssue> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(UUID testRunId);

    List<TestRunTestCaseStepJiraIssue> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(List<UUID> testRunIds);

    List<TestRunTestCaseStepJiraIssue> findAllBytestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(UUID testRunTestCaseId);
}
