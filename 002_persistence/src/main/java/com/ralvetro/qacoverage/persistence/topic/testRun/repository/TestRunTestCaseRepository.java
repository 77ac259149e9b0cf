/*
 * Spring Data JPA repository for test cases placed in a test run, with queries derived from method
 * names. Most lookups filter by test run and use the order field to fetch positions before, after
 * or between bounds. The Specification overloads run dynamic filters such as those built by
 * TestRunTestCaseSpecification.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunTestCaseRepository extends JpaRepository<TestRunTestCase, UUID>{

    List<TestRunTestCase> findByTestRunId(UUID testRunId);

    TestRunTestCase findByTestRunIdAndTestCaseId(UUID testRunId, UUID testCaseId);

    List<TestRunTestCase> findAllByTestRunIdAndOrderLessThanOrderByOrderAsc(UUID trId, int order);

    List<TestRunTestCase> findAllByTestRunIdAndOrderGreaterThanOrderByOrderAsc(UUID trId, int order);

    /**
     * Window with an exclusive lower and an inclusive upper bound: minOrder 2 and maxOrder 5
     * yields orders 3, 4 and 5, while the next method excludes both ends and yields 3 and 4.
     */
    List<TestRunTestCase> findAllByTestRunIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID trId, int minOrder, int maxOrder);

    List<TestRunTestCase> findAllByTestRunIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID trId, int minOrder, int maxOrder);

    /**
     * Returns the entry with the highest order in the run, or null for an empty run.
     */
    TestRunTestCase findTopByTestRunIdOrderByOrderDesc(UUID trId);

    List<TestRunTestCase> findByTestCaseId(UUID tId);

    int countByTestRunIdAndOverallStatusId(UUID testRunId, UUID testResultStatusId);

    TestRunTestCase findTopByTestCaseIdOrderByUpdatedAtDesc(UUID testCaseId);

    int countByTestRunId(UUID testRunId);

    Page<TestRunTestCase> findByTestRunId(UUID testRunId, Pageable pageable);

    TestRunTestCase findByTestRunIdAndTestCaseKey(UUID testRunId, String testCaseKey);

    List<TestRunTestCase> findAllByTestRunIdAndIsExecutedByJenkins(UUID testRunId, boolean isExecutedByJenkins);

    int count(Specification<TestRunTestCase> specification);

    Page<TestRunTestCase> findAll(Specification<TestRunTestCase> specification, Pageable pageable);

    int countByTestCaseId(UUID id);

    Page<TestRunTestCase> findByTestCaseId(UUID id, Pageable pageable);
}
