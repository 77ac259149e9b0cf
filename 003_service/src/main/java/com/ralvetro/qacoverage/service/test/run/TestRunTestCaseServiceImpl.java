/*
 * Reads and writes the rows that place test cases into test runs, the executed steps of those
 * rows, and the tickets, Jira issues and Azure DevOps work items linked to those steps, passing
 * nearly every operation to one of five Spring Data repositories. Order-based queries return the
 * cases before, after or between two positions in a run. Per-run lists of linked items are loaded
 * whole and ordered by creation time. They are then de-duplicated by the linked item's id through
 * distinctByTicketId and only after that paged in memory, so their counts and pages agree. Two
 * gadget counters build JPA specifications from a gadget's project, user field, topic types and
 * either its sprint or a date window.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.GadgetDefaultFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.IntervalReferenceType;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseStepAzureDevopsWorkItemRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseStepJiraIssueRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseStepRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.repository.TestRunTestCaseStepTicketRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.specification.TestRunTestCaseSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import static org.springframework.data.jpa.domain.Specification.where;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that keeps no state of its own besides the injected repositories;
 * distinctByTicketId builds a fresh map on every call instead of sharing one.
 */
@Service
public class TestRunTestCaseServiceImpl implements TestRunTestCaseService{

	/**
	 * Repositories are injected into fields, so an instance made with new has them null and fails
	 * on first use; it has to come from the Spring context.
	 */
	@Autowired
	private TestRunTestCaseStepRepository testRunTestCaseStepRepository;
	@Autowired
	private TestRunTestCaseRepository testRunTestCaseRepository;
	@Autowired
	private TestRunTestCaseStepTicketRepository testRunTestCaseStepTicketRepository;
	@Autowired
	private TestRunTestCaseStepJiraIssueRepository testRunTestCaseStepJiraIssueRepository;
	@Autowired
	private TestRunTestCaseStepAzureDevopsWorkItemRepository testRunTestCaseStepAzureRepository;
	
	@Override
	public List<TestRunTestCase> getByTestRun(Topic topic) {
		// The repository returns rows unsorted, so sorting happens here in memory, ascending by
		// each row's order; the first element is the lowest position in the run.
		Comparator<TestRunTestCase> comp = Comparator.comparing(TestRunTestCase::getOrder);
		return testRunTestCaseRepository.findByTestRunId(topic.getId()).stream().sorted(comp).collect(Collectors.toList());
	}

	@Override
	public TestRunTestCase get(UUID id) {
		// Returns null rather than an Optional when no row has this id, so callers must check for
		// null.
		return testRunTestCaseRepository.findById(id).orElse(null);
	}
	
	@Override
	public TestRunTestCase save(TestRunTestCase testRunTestCase) {
		return testRunTestCaseRepository.save(testRunTestCase);
	}

	@Override
	public List<TestRunTestCase> getTestRunTestCasesBeforeSelected(TestRunTestCase testRunTestCase) {
		// Only strictly lower orders match, so the selected case itself is excluded; rows come
		// back lowest order first.
		return testRunTestCaseRepository.findAllByTestRunIdAndOrderLessThanOrderByOrderAsc(
				testRunTestCase.getTestRun().getId(), testRunTestCase.getOrder());
	}
	
	@Override
	public List<TestRunTestCase> getTestRunTestCasesBetweenSelected(TestRunTestCase testRunTestCase, TestRunTestCase afterTestRunTestCase) {
		// Picks the rows lying between the two positions. When the first case sits lower, e.g.
		// order 2 with the other at 5, orders 3, 4 and 5 match (lower bound exclusive, upper
		// inclusive). When it sits higher, e.g. order 6 with the other at 2, orders 3, 4 and 5
		// match (both bounds exclusive). Equal orders fall to the else branch and match nothing.
		if(testRunTestCase.getOrder() < afterTestRunTestCase.getOrder()) {
			return testRunTestCaseRepository.findAllByTestRunIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
					testRunTestCase.getTestRun().getId(), testRunTestCase.getOrder(), afterTestRunTestCase.getOrder());
		} else {
			return testRunTestCaseRepository.findAllByTestRunIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
					testRunTestCase.getTestRun().getId(), afterTestRunTestCase.getOrder(), testRunTestCase.getOrder());
		}
		
	}

	@Override
	public TestRunTestCase getByTestRunAndTestCase(Topic testRun, Topic testCase) {
		// With no row for the pair, the single-entity derived query yields null.
		return testRunTestCaseRepository.findByTestRunIdAndTestCaseId(testRun.getId(), testCase.getId());
	}

	@Override
	public int getLastOrderByTestRun(Topic testRun) {
		// Runs the same top-by-order query twice, once to test for null and once to read the
		// order. A run with no cases yields 0, which cannot be told apart from a run whose highest
		// order is 0.
		return testRunTestCaseRepository.findTopByTestRunIdOrderByOrderDesc(testRun.getId()) != null ? testRunTestCaseRepository.findTopByTestRunIdOrderByOrderDesc(testRun.getId()).getOrder() : 0;
	}

	@Override
	public void delete(TestRunTestCase testRunTestCase) {
		testRunTestCaseRepository.delete(testRunTestCase);
	}

	@Override
	public List<TestRunTestCase> getTestRunTestCasesAfterSelected(TestRunTestCase testRunTestCase) {
		// Only strictly greater orders match, ascending; the selected case is not included.
		return testRunTestCaseRepository.findAllByTestRunIdAndOrderGreaterThanOrderByOrderAsc(
				testRunTestCase.getTestRun().getId(), testRunTestCase.getOrder());
	}

	@Override
	public TestRunTestCaseStep getStep(UUID stepId) {
		// Returns null when no step has this id.
		return testRunTestCaseStepRepository.findById(stepId).orElse(null);
	}

	@Override
	public void saveStep(TestRunTestCaseStep testRunTestCaseStep) {
		testRunTestCaseStepRepository.save(testRunTestCaseStep);
	}

	@Override
	public List<TestRunTestCase> getTestRunTestCasesByTestCase(Topic topic) {
		return testRunTestCaseRepository.findByTestCaseId(topic.getId());
	}

	@Override
	public int countTestCasesByTestRunAndStatus(Topic topic, TestResultStatus status) {
		// Matches on the status entity's id, so status must not be null.
		return testRunTestCaseRepository.countByTestRunIdAndOverallStatusId(topic.getId(), status.getId());
	}

	@Override
	public TestResultStatus getLastTestExecutionStatus(Topic linkedTopic) {
		// The latest execution is the row for this test case with the newest updatedAt across all
		// runs; null when the test case is in no run. The query runs twice.
		return testRunTestCaseRepository.findTopByTestCaseIdOrderByUpdatedAtDesc(linkedTopic.getId()) != null ? testRunTestCaseRepository.findTopByTestCaseIdOrderByUpdatedAtDesc(linkedTopic.getId()).getOverallStatus() : null;
	}

	@Override
	public List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCaseStepPerPage(int selectedPage, int limit,
			TestRunTestCaseStep testRunTestCaseStep) {
		// PageRequest.of takes a zero-based page number and a size of at least 1, and throws
		// IllegalArgumentException otherwise. Oldest links come first. Paging happens in the
		// database and nothing is de-duplicated, unlike the per-run variants.
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "createdAt"));
		return testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepId(testRunTestCaseStep.getId(), pagingResult).getContent();
	}
	

	@Override
	public int countAllLinkedTicketsByTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep) {
		return testRunTestCaseStepTicketRepository.countByTestRunTestCaseStepId(testRunTestCaseStep.getId());
	}

	@Override
	public List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCasePerPage(int selectedPage, int limit,
			TestRunTestCase testRunTestCase) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "createdAt"));
		// Same database paging, but over every step of the given test run case, matched through
		// each step's parent id.
		return testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseId(testRunTestCase.getId(), pagingResult).getContent();
	}

	@Override
	public int countAllLinkedTicketsByTestRunTestCase(TestRunTestCase testRunTestCase) {
		return testRunTestCaseStepTicketRepository.countByTestRunTestCaseStepTestRunTestCaseId(testRunTestCase.getId());
	}

	@Override
	public TestRunTestCaseStepTicket getExistingLinkedTicket(TestRunTestCaseStep step, Topic ticket) {
		// Finds the link row for this exact step and ticket; linkTicketToStep does no such lookup
		// before saving.
		return testRunTestCaseStepTicketRepository.findByTestRunTestCaseStepIdAndTopicTicketId(step.getId(), ticket.getId());
	}

	@Override
	public TestRunTestCaseStepTicket linkTicketToStep(TestRunTestCaseStep testRunTestCaseStep, Topic ticket, User createdBy, TopicLinkType topicLinkType) {
		// Builds a new link from the user, ticket, step and link type, and returns what save hands
		// back.
		return testRunTestCaseStepTicketRepository.save(new TestRunTestCaseStepTicket(createdBy, ticket, testRunTestCaseStep, topicLinkType));
	}

	@Override
	public TestRunTestCaseStepTicket getTestRunTestCaseStepTicketById(UUID id) {
		return testRunTestCaseStepTicketRepository.findById(id).orElse(null);
	}

	@Override
	public void unlinkTestRunTestCaseStepTicket(TestRunTestCaseStepTicket testRunTestCaseStepTicket) {
		testRunTestCaseStepTicketRepository.delete(testRunTestCaseStepTicket);
		
	}

	@Override
	public int countAllByTestRun(Topic testRun) {
		return testRunTestCaseRepository.countByTestRunId(testRun.getId());
	}

	@Override
	public List<TestRunTestCase> getByTestRunPerPage(Topic testRun, int selectedPage, int limit) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order"));
		// Paged in the database by the order property ascending, so page 0 with limit 20 holds the
		// 20 lowest positions of the run.
		return testRunTestCaseRepository.findByTestRunId(testRun.getId(), pagingResult).getContent();
	}

	@Override
	public List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunPerPage(int selectedPage, int limit,
			Topic testRun) {
		// Loads every link in the run, oldest first, keeps only the first link per ticket id, then
		// pages in memory. Page 2 with limit 10 skips 20 distinct tickets and returns up to the
		// next 10. Because the filter runs before skip, each kept row is the earliest link of its
		// ticket, and countAllLinkedTicketsByTestRun gives the matching total.
		return testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId())
						.stream()
						.filter(distinctByTicketId(t -> t.getTopicTicket().getId()))
						.skip(selectedPage * limit).limit(limit)
						.collect(Collectors.toList());
		
	}

	/**
	 * Returns a stateful predicate that accepts an element only the first time its key appears;
	 * putIfAbsent returns null only for a key not yet in the map. Each call makes a new map, so
	 * one predicate must serve a single stream, since reusing it would reject keys already seen.
	 * ConcurrentHashMap rejects null keys, so an element whose extracted key is null throws
	 * NullPointerException. It is generic and is also used here with issue and work item ids.
	 */
	public static <T> Predicate<T> distinctByTicketId(Function<? super T, ?> keyExtractor) {
		Map<Object, Boolean> seen = new ConcurrentHashMap<>();
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}
	
	@Override
	public int countAllLinkedTicketsByTestRun(Topic testRun) {
		// Counts distinct tickets, not link rows: one ticket linked on three steps counts once.
		return (int) testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId())
												.stream()
												.filter(distinctByTicketId(t -> t.getTopicTicket().getId())).count();
	}

	@Override
	public List<TestRunTestCaseStepTicket> getTestRunTestCaseListByLinkedTicket(Topic topic) {
		// Every link row for the ticket across all runs and steps, with no de-duplication.
		return testRunTestCaseStepTicketRepository.findAllByTopicTicketId(topic.getId());
	}

	@Override
	public List<TestRunTestCaseStepTicket> getTestRunTestCaseListByLinkedTicketIn(List<Topic> topics) {
		// Collects the topics' ids and matches links whose ticket id is in that list.
		return testRunTestCaseStepTicketRepository.findAllByTopicTicketIdIn(topics.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
	}

	@Override
	public TestRunTestCase getByTestRunAndTestCaseKey(Topic testRun, String testCaseKey) {
		// Matches the test case by its key string rather than its id, within the given run.
		return testRunTestCaseRepository.findByTestRunIdAndTestCaseKey(testRun.getId(), testCaseKey);
	}

	@Override
	public List<TestRunTestCaseStepJiraIssue> getLinkedJiraIssuesByTestRunTestCaseStepPerPage(int selectedPage,
			int limit, TestRunTestCaseStep testRunTestCaseStep) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "createdAt"));
		// Jira links of one step, paged in the database oldest first, without de-duplication.
		return testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepId(testRunTestCaseStep.getId(), pagingResult).getContent();
	}

	@Override
	public int countLinkedJiraIssuesByTestRunTestCaseStep(UUID testRunTestCaseStepId) {
		// Takes the step id directly, while the ticket counterpart takes the step entity.
		return testRunTestCaseStepJiraIssueRepository.countByTestRunTestCaseStepId(testRunTestCaseStepId);
	}

	@Override
	public List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep) {
		return testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepId(testRunTestCaseStep.getId());
	}

	@Override
	public TestRunTestCaseStepJiraIssue createTestRunTestCaseStepJiraIssue(TestRunTestCaseStepJiraIssue testRunTestCaseStepJiraIssue) {
		// Returns the instance that save hands back.
		return testRunTestCaseStepJiraIssueRepository.save(testRunTestCaseStepJiraIssue);
	}

	@Override
	public TestRunTestCaseStepJiraIssue getTestRunTestCaseJiraIssueById(UUID testCaseStepJiraIssueId) {
		return  testRunTestCaseStepJiraIssueRepository.findById(testCaseStepJiraIssueId).orElse(null);
	}

	@Override
	public void unlinkTestRunTestCaseStepJiraIssue(TestRunTestCaseStepJiraIssue testRunTestCaseStepJiraIssue) {
		testRunTestCaseStepJiraIssueRepository.delete(testRunTestCaseStepJiraIssue);
	}

	@Override
	public int countAllLinkedJiraIssuesByTestRun(Topic testRun) {
		// Distinct by the stored issue id, so one Jira issue linked on several steps of the run
		// counts once.
		return (int) testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId()).stream()
														.filter(distinctByTicketId(t -> t.getIssueId())).count();
	}

	@Override
	public List<TestRunTestCaseStepJiraIssue> getLinkedJiraIssuesByTestRunPerPage(int selectedPage, int limit,
			Topic testRun) {
		// Same load, de-duplicate, then skip and limit sequence as the ticket variant, keyed by
		// issue id; page 1 with limit 5 skips the first 5 distinct issues.
		return testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId())
				.stream()
				.filter(distinctByTicketId(t -> t.getIssueId()))
				.skip(selectedPage * limit).limit(limit)
				.collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRun(Topic testRun) {
		// Unpaged list holding the earliest link per ticket in the run, in creation order.
		return testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId()).stream().filter(distinctByTicketId(t -> t.getTopicTicket().getId())).collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRun(Topic testRun) {
		// Unpaged list holding the earliest link per Jira issue id in the run.
		return testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId()).stream().filter(distinctByTicketId(t -> t.getIssueId())).collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCase> getExecutedByJenkinsTestCases(Topic testRun) {
		// Passes a fixed true, so only rows flagged as executed by Jenkins come back.
		return testRunTestCaseRepository.findAllByTestRunIdAndIsExecutedByJenkins(testRun.getId(), true);
	}

	@Override
	public int countAllLinkedTicketsByTestRunIds(List<UUID> testRunIds) {
		// Spans several runs at once. A ticket linked in two of the runs counts once, because
		// de-duplication runs over the whole combined list.
		return (int) testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(testRunIds).stream().filter(distinctByTicketId(t -> t.getTopicTicket().getId())).count();
	}

	@Override
	public int countAllLinkedJiraIssuesByTestRunIds(List<UUID> testRunIds) {
		// Same multi-run count keyed by Jira issue id.
		return (int) testRunTestCaseStepJiraIssueRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(testRunIds).stream().filter(distinctByTicketId(t -> t.getIssueId())).count();
	}

	@Override
	public List<TestRunTestCaseStep> getAllTestRunTestCaseStepsByTestCaseStep(TopicTestScriptStep step) {
		// All executed step rows made from one script step, across every run.
		return testRunTestCaseStepRepository.findAllByTestCaseStepId(step.getId());
	}

	@Override
	public void deleteTestRunTestCaseStep(TestRunTestCaseStep st) {
		testRunTestCaseStepRepository.delete(st);
	}

	@Override
	public int countTestRunsUsers(User user, Gadget gadget, Timestamp criteriaStartDate, Timestamp criteriaEndDate) {
		// Every count is limited to the gadget's project.
		TestRunTestCaseSpecification projectSpec = new TestRunTestCaseSpecification(new SearchCriteria("hasProject", "hasProject", gadget.getProject().getId()));
		TestRunTestCaseSpecification userSpec = null;
		// The gadget's default field name selects which user column to match: executor or
		// assignee. If it is neither, userSpec stays null, and composing with a null specification
		// adds no condition, so the count is not narrowed by user.
		if (gadget.getGadgetDefaultFieldValue().getName().equals(GadgetDefaultFieldTypes.TEST_CASE_EXECUTED_BY.name())) {
			userSpec = new TestRunTestCaseSpecification(new SearchCriteria("executedBy", "executedBy", user.getId()));
		} else if (gadget.getGadgetDefaultFieldValue().getName().equals(GadgetDefaultFieldTypes.TEST_CASE_ASSIGNED_TO.name())) {
			userSpec = new TestRunTestCaseSpecification(new SearchCriteria("assignedTo", "assignedTo", user.getId()));
		}
		// Limits the count to the gadget's topic types, matched by their ids.
		TestRunTestCaseSpecification topicTypesSpec = new TestRunTestCaseSpecification(new SearchCriteria("hasTopicType", "hasTopicType", gadget.getTopicTypes().stream().map(AbstractEntity::getId).collect(Collectors.toList())));
		
		// A sprint interval takes precedence, so the date arguments are ignored in that case. The
		// gadget must then have a sprint, because its id is read.
		if (gadget.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) 
        {
			TestRunTestCaseSpecification specInSprint = new TestRunTestCaseSpecification(new SearchCriteria("inSprint", "inSprint", gadget.getSprint().getId())); 
			return testRunTestCaseRepository.count(where(projectSpec).and(userSpec).and(topicTypesSpec).and(specInSprint));
        } else if (criteriaStartDate != null && criteriaEndDate != null) {
        	
        	// The date window applies only when both bounds are present; if either is null, the
        	// last branch counts with no time filter. Both bounds are exclusive, so a row stamped
        	// exactly at criteriaStartDate is not counted.
        	TestRunTestCaseSpecification specStartDate;
			TestRunTestCaseSpecification specEndDate;
	        // CREATED_AT filters on createdAt; any other date reference falls back to updatedAt.
	        if ( gadget.getDateReference().equals(ReferenceType.CREATED_AT.name())) {
	        	specStartDate = new TestRunTestCaseSpecification(new SearchCriteria("createdAt", ">", criteriaStartDate));
	        	specEndDate = new TestRunTestCaseSpecification(new SearchCriteria("createdAt", "<", criteriaEndDate));
	        } else {
	        	specStartDate = new TestRunTestCaseSpecification(new SearchCriteria("updatedAt", ">", criteriaStartDate));
	        	specEndDate = new TestRunTestCaseSpecification(new SearchCriteria("updatedAt", "<", criteriaEndDate));
	        }
	        return testRunTestCaseRepository.count(where(projectSpec).and(userSpec).and(topicTypesSpec).and(specStartDate).and(specEndDate));
        } else {
        	 // Used when there is no sprint interval and no complete date window: only the
        	 // project, user and topic type filters apply.
        	 return testRunTestCaseRepository.count(where(projectSpec).and(userSpec).and(topicTypesSpec));
        }
	}
	
	@Override
	public int countTotalTestRunTestCases(Gadget gadget, Timestamp criteriaStartDate, Timestamp criteriaEndDate)
	{
		TestRunTestCaseSpecification projectSpec = new TestRunTestCaseSpecification(new SearchCriteria("hasProject", "hasProject", gadget.getProject().getId()));
		// Uses the same filters as countTestRunsUsers, except that the per-user criterion is
		// replaced by a total criterion with no value. Both counts therefore cover the same
		// project, topic types and interval. If the default field matches neither type, totalSpec
		// stays null and adds no condition.
		TestRunTestCaseSpecification totalSpec = null;
		if (gadget.getGadgetDefaultFieldValue().getName().equals(GadgetDefaultFieldTypes.TEST_CASE_EXECUTED_BY.name())) {
			totalSpec = new TestRunTestCaseSpecification(new SearchCriteria("totalExecuted", "totalExecuted", null));
		} else if (gadget.getGadgetDefaultFieldValue().getName().equals(GadgetDefaultFieldTypes.TEST_CASE_ASSIGNED_TO.name())) {
			totalSpec = new TestRunTestCaseSpecification(new SearchCriteria("totalAssigned", "totalAssigned", null));
		}
		TestRunTestCaseSpecification topicTypesSpec = new TestRunTestCaseSpecification(new SearchCriteria("hasTopicType", "hasTopicType", gadget.getTopicTypes().stream().map(AbstractEntity::getId).collect(Collectors.toList())));
		
		// Same precedence as in countTestRunsUsers: sprint first, then a complete exclusive date
		// window, then no time filter.
		if (gadget.getIntervalReference().equals(IntervalReferenceType.BY_SPRINT.name())) 
        {
			TestRunTestCaseSpecification specInSprint = new TestRunTestCaseSpecification(new SearchCriteria("inSprint", "inSprint", gadget.getSprint().getId())); 
			return testRunTestCaseRepository.count(where(projectSpec).and(totalSpec).and(topicTypesSpec).and(specInSprint));
        } else if (criteriaStartDate != null && criteriaEndDate != null) {
        	
        	TestRunTestCaseSpecification specStartDate;
			TestRunTestCaseSpecification specEndDate;
	        if ( gadget.getDateReference().equals(ReferenceType.CREATED_AT.name())) {
	        	specStartDate = new TestRunTestCaseSpecification(new SearchCriteria("createdAt", ">", criteriaStartDate));
	        	specEndDate = new TestRunTestCaseSpecification(new SearchCriteria("createdAt", "<", criteriaEndDate));
	        } else {
	        	specStartDate = new TestRunTestCaseSpecification(new SearchCriteria("updatedAt", ">", criteriaStartDate));
	        	specEndDate = new TestRunTestCaseSpecification(new SearchCriteria("updatedAt", "<", criteriaEndDate));
	        }
	        return testRunTestCaseRepository.count(where(projectSpec).and(totalSpec).and(topicTypesSpec).and(specStartDate).and(specEndDate));
        } else {
        	 return testRunTestCaseRepository.count(where(projectSpec).and(totalSpec).and(topicTypesSpec));
        }
	}

	@Override
	public List<TestRunTestCaseStepAzureDevopsWorkItem> getLinkedAzureDevopsWorkItemsByTestRunTestCaseStepPerPage(int selectedPage,
			int limit, TestRunTestCaseStep testRunTestCaseStep) {
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "createdAt"));
		// Azure work item links of one step, paged in the database oldest first, not
		// de-duplicated.
		return testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepId(testRunTestCaseStep.getId(), pagingResult).getContent();
	}

	@Override
	public int countLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(UUID testRunTestCaseStepId) {
		return testRunTestCaseStepAzureRepository.countByTestRunTestCaseStepId(testRunTestCaseStepId);
	}

	@Override
	public List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep) {
		return testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepId(testRunTestCaseStep.getId());
	}

	@Override
	public void createTestRunTestCaseStepAzureDevopsWorkItem(TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepAzureDevopsWorkItem) {
		// Unlike the Jira counterpart, the saved entity is not returned to the caller.
		testRunTestCaseStepAzureRepository.save(testRunTestCaseStepAzureDevopsWorkItem);
	}

	@Override
	public TestRunTestCaseStepAzureDevopsWorkItem getTestRunTestCaseAzureDevopsWorkItemsById(UUID testStepAzureWOrkItemId) {
		return  testRunTestCaseStepAzureRepository.findById(testStepAzureWOrkItemId).orElse(null);
	}

	@Override
	public void unlinkTestRunTestCaseStepAzureDevopsIssue(TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepAzureDevopsWorkItem) {
		testRunTestCaseStepAzureRepository.delete(testRunTestCaseStepAzureDevopsWorkItem);
		
	}

	@Override
	public int countAllLinkedAzureWorkItemsByTestRun(Topic testRun) {
		// Distinct by work item id, so a work item linked on several steps of the run counts once.
		return (int) testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId()).stream().filter(distinctByTicketId(t -> t.getWorkItemId())).count();
	}

	@Override
	public List<TestRunTestCaseStepAzureDevopsWorkItem> getLinkedAzureWorkItemsByTestRunPerPage(int selectedPage,
			int limit, Topic testRun) {
		// Loads, de-duplicates by work item id, then pages in memory; page 1 with limit 5 skips
		// the first 5 distinct work items.
		return testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId())
				.stream()
				.filter(distinctByTicketId(t -> t.getWorkItemId()))
				.skip(selectedPage * limit).limit(limit)
				.collect(Collectors.toList());
	}
	
	@Override
	public int countAllLinkedAzureWorkItemsByTestRunIds(List<UUID> testRunIds) {
		// Counts across several runs, so a work item linked in more than one of them counts once.
		return (int) testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdInOrderByCreatedAtAsc(testRunIds).stream().filter(distinctByTicketId(t -> t.getWorkItemId())).count();
	}

	@Override
	public List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRun(Topic testRun) {
		return testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepTestRunTestCaseTestRunIdOrderByCreatedAtAsc(testRun.getId()).stream().filter(distinctByTicketId(t -> t.getWorkItemId())).collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCase(TestRunTestCase testRunTestCase) {
		// Earliest link per ticket among all steps of one test run case.
		return testRunTestCaseStepTicketRepository.findAllByTestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(testRunTestCase.getId()).stream().filter(distinctByTicketId(t -> t.getTopicTicket().getId())).collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCase> getTestRunTestCasesByTestCasePerPage(Topic topic, int selectedPage, int limit) {
		// Newest first by updatedAt, with ties ordered by newer createdAt.
		Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "updatedAt", "createdAt"));
		return testRunTestCaseRepository.findByTestCaseId(topic.getId(), pagingResult).getContent();
	}

	@Override
	public int countAllByTestCase(Topic topic) {
		return testRunTestCaseRepository.countByTestCaseId(topic.getId());
	}

	@Override
	public List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRunTestCase(TestRunTestCase testRunTestCase) {
		// Earliest link per Jira issue id within one test run case.
		return testRunTestCaseStepJiraIssueRepository.findAllBytestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(testRunTestCase.getId()).stream().filter(distinctByTicketId(t -> t.getIssueId())).collect(Collectors.toList());
	}

	@Override
	public List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRunTestCase(TestRunTestCase testRunTestCase) {
		// Earliest link per work item id within one test run case.
		return testRunTestCaseStepAzureRepository.findAllByTestRunTestCaseStepTestRunTestCaseIdOrderByCreatedAtAsc(testRunTestCase.getId()).stream().filter(distinctByTicketId(t -> t.getWorkItemId())).collect(Collectors.toList());
	}

	@Override
	public TestRunTestCaseStep getStepByTestRunTestCaseAndStepNumber(TestRunTestCase trTc, int testCaseStepNb) {
		// Selects the run step whose source script step has this order number within the given
		// test run case; the number is matched against the script step's order.
		return testRunTestCaseStepRepository.findByTestRunTestCaseIdAndTestCaseStepOrder(trTc.getId() , testCaseStepNb);
	}
}
