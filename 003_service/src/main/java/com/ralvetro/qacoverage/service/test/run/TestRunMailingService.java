/*
 * Contract for mailing test-run details to a list of recipients, plus helpers that render per-run
 * tables as Strings. The mail can include linked-ticket and Jira-issue tables and optional graphs.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface TestRunMailingService {

    /**
     * The five boolean graph flags mirror TestRunMailGraphNames, and the graphs are keyed by
     * string.
     */
    void sendMailWithTestRunDetails(User user, List<Topic> testRuns, List<String> recipientsMails, String subject, String message, String footer, List<String> testRunTestCaseFields, boolean withTestExecutionGraph, boolean withTestAutomationGraph, boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph, boolean withAzureWorkItemsGraph, Map<String, MultipartFile> graphsMap) throws Exception;
    /**
     * Each table builder takes the runs and the requesting user and returns the finished table as
     * one String.
     */
    String buildTestRunLinkedTicketsTable(List<Topic> testRuns, User user);
    String buildTestRunLinkedJiraIssuesTable(List<Topic> testRuns, User user);
    /**
     * The fields are passed as plain strings, which selects which details the table shows. No enum
     * type enforces them in this signature.
     */
    String buildTestRunTable(List<Topic> testRuns, List<String> fields, User user);
}
