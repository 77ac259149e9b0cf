package com.ralvetro.qacoverage.service.test.run;

/**
 * The names a graph sent with a test-run mail may take.
 */
public enum TestRunMailGraphNames {

    testRunExecutionGraph,
    testRunLinkedTicketsGraph,
    testRunAutomationGraph,
    testRunLinkedJiraIssuesGraph,
    testRunLinkedAzureWorkItemsGraph

}
