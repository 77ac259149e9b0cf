package com.ralvetro.qacoverage.service.test.run;

/**
 * The constant names match the graph flag parameters of sendMailWithTestRunDetails.
 */
public enum TestRunMailGraphNames {

    testRunExecutionGraph,
    testRunLinkedTicketsGraph,
    testRunAutomationGraph,
    testRunLinkedJiraIssuesGraph,
    testRunLinkedAzureWorkItemsGraph

}
