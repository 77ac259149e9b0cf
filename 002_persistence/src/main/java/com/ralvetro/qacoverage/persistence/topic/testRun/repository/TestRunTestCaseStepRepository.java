/*
 * Spring Data JPA repository for the executed copies of test case steps inside a test run.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunTestCaseStepRepository extends JpaRepository<TestRunTestCaseStep, UUID> {
    List<TestRunTestCaseStep> findAllByTestCaseStepId(UUID testCaseStepId);

    /**
     * Picks a step of one test run test case by the order of its source test case step, or returns
     * null when none matches.
     */
    TestRunTestCaseStep findByTestRunTestCaseIdAndTestCaseStepOrder(UUID testRunTestCaseId, int testCaseStepOrder);
}
