/*
 * Service contract for the test cases placed in a test run and their steps. It covers lookups,
 * saving and deleting, positional queries around a selected case, status counts, and linking or
 * unlinking tickets, Jira issues and Azure DevOps work items at step level. Link listings come as
 * pages with matching int counts and as full lists, keyed by step, by test-run test case or by
 * whole run. A few counts serve dashboards by scoping to a gadget and a time window.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

public interface TestRunTestCaseService {
    List<TestRunTestCase> getByTestRun(Topic testRun);
    TestRunTestCase get(UUID id);
    TestRunTestCase save(TestRunTestCase testRunTestCase);
    /**
     * The before, between and after queries return a run's test cases placed relative to the
     * selected entries. Their position is an int order, and getLastOrderByTestRun reports the last
     * value of that order.
     */
    List<TestRunTestCase> getTestRunTestCasesBeforeSelected(TestRunTestCase testRunTestCase);
    List<TestRunTestCase> getTestRunTestCasesBetweenSelected(TestRunTestCase selectedTestCase, TestRunTestCase afterTestRunTestCase);
    /**
     * Returns one entity rather than a list, so a run and a test case are expected to pair at most
     * once.
     */
    TestRunTestCase getByTestRunAndTestCase(Topic testRun, Topic testCase);
    int getLastOrderByTestRun(Topic testRun);
    void delete(TestRunTestCase testRunTestCase);
    List<TestRunTestCase> getTestRunTestCasesAfterSelected(TestRunTestCase testRunTestCase);
    TestRunTestCaseStep getStep(UUID stepId);
    void saveStep(TestRunTestCaseStep step);
    List<TestRunTestCase> getTestRunTestCasesByTestCase(Topic testCase);
    /**
     * Counts one status at a time. Calling it for each status gives a breakdown, such as 7 passed
     * and 3 failed in a run of 10.
     */
    int countTestCasesByTestRunAndStatus(Topic testRun, TestResultStatus status);
    /**
     * Takes only the test case topic and no run, so the lookup spans the case's executions across
     * runs.
     */
    TestResultStatus getLastTestExecutionStatus(Topic testCase);
    /**
     * Paged listings take page and size first and pair with a count over the same key. The caller
     * derives the page total from both: 23 tickets at size 10 give 3 pages.
     */
    List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCaseStepPerPage(int page, int size, TestRunTestCaseStep step);
    int countAllLinkedTicketsByTestRunTestCaseStep(TestRunTestCaseStep step);
    List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCasePerPage(int page, int size, TestRunTestCase testRunTestCase);
    int countAllLinkedTicketsByTestRunTestCase(TestRunTestCase testRunTestCase);
    /**
     * Looks up an existing step-ticket link, so a caller can check for a duplicate before
     * linkTicketToStep creates one. linkTicketToStep also records the acting user and the link
     * type.
     */
    TestRunTestCaseStepTicket getExistingLinkedTicket(TestRunTestCaseStep step, Topic ticket);
    TestRunTestCaseStepTicket linkTicketToStep(TestRunTestCaseStep step, Topic selectedTicketItem, User user, TopicLinkType topicLinkType);
    TestRunTestCaseStepTicket getTestRunTestCaseStepTicketById(UUID id);
    void unlinkTestRunTestCaseStepTicket(TestRunTestCaseStepTicket testRunTestCaseStepTicket);
    /**
     * countAllByTestRun and getByTestRunPerPage form the paged counterpart of getByTestRun.
     */
    int countAllByTestRun(Topic testRun);
    List<TestRunTestCase> getByTestRunPerPage(Topic topic, int page, int size);
    List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunPerPage(int page, int size, Topic testRun);
    int countAllLinkedTicketsByTestRun(Topic testRun);
    /**
     * Reverse lookups go from one ticket, or from a list of tickets, to the step-ticket links that
     * reference them.
     */
    List<TestRunTestCaseStepTicket> getTestRunTestCaseListByLinkedTicket(Topic ticket);
    List<TestRunTestCaseStepTicket> getTestRunTestCaseListByLinkedTicketIn(List<Topic> tickets);
    /**
     * Matches a run entry by the test case's string key, the same form in which launchJenkinsBuild
     * receives its test case keys.
     */
    TestRunTestCase getByTestRunAndTestCaseKey(Topic testRun, String testCaseKey);
    List<TestRunTestCaseStepJiraIssue> getLinkedJiraIssuesByTestRunTestCaseStepPerPage(int page, int size, TestRunTestCaseStep testRunTestCaseStep);
    /**
     * Unlike the ticket counterpart, this count takes the step's UUID rather than the step entity.
     */
    int countLinkedJiraIssuesByTestRunTestCaseStep(UUID stepId);
    List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRunTestCaseStep(TestRunTestCaseStep step);
    TestRunTestCaseStepJiraIssue createTestRunTestCaseStepJiraIssue(TestRunTestCaseStepJiraIssue testRunTestCaseJiraIssue);
    TestRunTestCaseStepJiraIssue getTestRunTestCaseJiraIssueById(UUID id);
    void unlinkTestRunTestCaseStepJiraIssue(TestRunTestCaseStepJiraIssue testRunTestCaseStepJiraIssue);
    int countAllLinkedJiraIssuesByTestRun(Topic testRun);
    List<TestRunTestCaseStepJiraIssue> getLinkedJiraIssuesByTestRunPerPage(int page, int size, Topic testRun);
    List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRun(Topic testRun);
    List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRun(Topic testRun);
    List<TestRunTestCase> getExecutedByJenkinsTestCases(Topic testRun);
    /**
     * These counts take a list of run UUIDs, so one call totals links across several runs.
     */
    int countAllLinkedTicketsByTestRunIds(List<UUID> testRunIds);
    int countAllLinkedJiraIssuesByTestRunIds(List<UUID> testRunIds);
    /**
     * Finds every run step linked to a script step. deleteTestRunTestCaseStep then removes run
     * steps one at a time.
     */
    List<TestRunTestCaseStep> getAllTestRunTestCaseStepsByTestCaseStep(TopicTestScriptStep testCaseStep);
    void deleteTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep);
    /**
     * Both dashboard counts scope by a Gadget and a Timestamp window from the from value to the to
     * value. countTestRunsUsers also narrows by a User.
     */
    int countTestRunsUsers(User user, Gadget gadget, Timestamp from, Timestamp to);
    int countTotalTestRunTestCases(Gadget gadget, Timestamp from, Timestamp to);
    List<TestRunTestCaseStepAzureDevopsWorkItem> getLinkedAzureDevopsWorkItemsByTestRunTestCaseStepPerPage(int page, int size, TestRunTestCaseStep testRunTestCaseStep);
    int countLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(UUID testRunTestCaseStepId);
    List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep);
    /**
     * Returns nothing, whereas the Jira variant returns the created link, so an Azure link's
     * stored state must be fetched separately, for example by id.
     */
    void createTestRunTestCaseStepAzureDevopsWorkItem(TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepAzureDevopsIssue);
    TestRunTestCaseStepAzureDevopsWorkItem getTestRunTestCaseAzureDevopsWorkItemsById(UUID id);
    void unlinkTestRunTestCaseStepAzureDevopsIssue(TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepAzureDevopsIssue);
    int countAllLinkedAzureWorkItemsByTestRun(Topic testRun);
    List<TestRunTestCaseStepAzureDevopsWorkItem> getLinkedAzureWorkItemsByTestRunPerPage(int page, int size, Topic testRun);
    int countAllLinkedAzureWorkItemsByTestRunIds(List<UUID> testRunIds);
    List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRun(Topic testRun);
    List<TestRunTestCaseStepTicket> getLinkedTicketsByTestRunTestCase(TestRunTestCase testRunTestCase);
    List<TestRunTestCase> getTestRunTestCasesByTestCasePerPage(Topic testCase, int page, int size);
    int countAllByTestCase(Topic testCase);
    List<TestRunTestCaseStepJiraIssue> getAllLinkedJiraIssuesByTestRunTestCase(TestRunTestCase testRunTestCase);
    List<TestRunTestCaseStepAzureDevopsWorkItem> getAllLinkedAzureDevopsWorkItemsByTestRunTestCase(TestRunTestCase testRunTestCase);
    /**
     * Addresses a step by its int position within one run entry rather than by its id.
     */
    TestRunTestCaseStep getStepByTestRunTestCaseAndStepNumber(TestRunTestCase testRunTestCase, int stepNumber);
}
