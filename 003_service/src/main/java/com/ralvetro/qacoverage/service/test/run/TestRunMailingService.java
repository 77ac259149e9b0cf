package com.ralvetro.qacoverage.service.test.run;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface TestRunMailingService {

    /**
     * The five boolean graph flags mirror TestRunMailGraphNames. To and cc are single strings, and
     * attachments are keyed by string.
     */
    void sendMailWithTestRunDetails(User user, List<Topic> testRuns, List<String> fields, String to, String cc, String subject, List<String> selectedCharts, boolean testRunExecutionGraph, boolean testRunLinkedTicketsGraph, boolean testRunAutomationGraph, boolean testRunLinkedJiraIssuesGraph, boolean testRunLinkedAzureWorkItemsGraph, Map<String, MultipartFile> attachments) throws Exception;
    String buildTestRunLinkedTicketsTable(List<Topic> testRuns, User user);
    String buildTestRunLinkedJiraIssuesTable(List<Topic> testRuns, User user);
    String buildTestRunTable(List<Topic> testRuns, List<String> fields, User user);
}
