/*
 * Spring Data JPA repository for Azure DevOps work items linked to executed test run steps.
 * Derived queries look them up by step directly, or walk from the step to its test run test case
 * and on to its test run, returning ordered results oldest first.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunTestCaseStepAzureDevopsWorkItemRepository extends JpaRepository<TestRunTestCaseStepAzureDevopsWorkItem, UUID> {
    Page<TestRunTestCaseStepAzureDevopsWorkItem> findAllByTestRunTestCaseStepId(UUID testRunTestCaseStepId, Pageable pageable);

    int countByTestRunTestCaseStepId(UUID testRunTestCaseStepId);

    List<TestRunTestCaseStepAzureDevopsWorkItem> findAllByTestRunTestCaseStepId(UUID testRunTestCaseStepId);

    List<TestRunTestCaseStepAzureDevopsWorkItem> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(UUID testRunId);

    /**
     * Same traversal as the previous method, but for several test runs at once, matching any id in
     * the list.
     */
    List<TestRunTestCaseStepAzureDevopsWorkItem> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(List<UUID> testRunIds);

    List<TestRunTestCaseStepAzureDevopsWorkItem> findAllByTestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(UUID testRunTestCaseId);
}
