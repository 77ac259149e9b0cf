/*
 * Spring Data JPA repository for links between executed test run steps and topic tickets, counted
 * and listed per step, per test run test case or per test run.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.repository;

import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunTestCaseStepTicketRepository extends JpaRepository<TestRunTestCaseStepTicket, UUID> {
    /**
     * Returns the single link between one step and one ticket, or null when they are not linked.
     */
    TestRunTestCaseStepTicket findByTestRunTestCaseStepIdAndTopicTicketId(UUID testRunTestCaseStepId, UUID topicTicketId);

    int countByTestRunTestCaseStepTestRunTestCaseId(UUID testRunTestCaseId);

    int countByTestRunTestCaseStepId(UUID testRunTestCaseStepId);

    /**
     * Filters on the step's id; the argument is named for a test run test case but is matched
     * against the step.
     */
    Page<TestRunTestCaseStepTicket> findAllByTestRunTestCaseStepId(UUID testRunTestCaseId, Pageable pageable);

    Page<TestRunTestCaseStepTicket> findAllByTestRunTestCaseStepTestRunTestCaseId(UUID testRunTestCaseId, Pageable pageable);

    int countByTestRunTestCaseStepTestRunTestCaseTestRunId(UUID testRunId);

    List<TestRunTestCaseStepTicket> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(UUID testRunId);

    List<TestRunTestCaseStepTicket> findAllByTopicTicketId(UUID topicTicketId);

    /**
     * Returns the links for any of the given ticket ids.
     */
    List<TestRunTestCaseStepTicket> findAllByTopicTicketIdIn(List<UUID> topicTicketIds);

    List<TestRunTestCaseStepTicket> findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(List<UUID> testRunIds);

    List<TestRunTestCaseStepTicket> findAllByTestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(UUID testRunTestCaseId);
}
