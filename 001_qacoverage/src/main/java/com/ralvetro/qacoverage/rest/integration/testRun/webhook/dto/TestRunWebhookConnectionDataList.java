/*
 * Wraps a list of connection data together with a total count for list responses.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="TestRunWebhookConnectionDataList",
        description="TestRunWebhookConnection Data List Model")
public class TestRunWebhookConnectionDataList {
    /**
     * The total is stored as given and is never computed from the list here, so it does not have
     * to equal the list's size.
     */
    @ApiModelProperty(position = 1,value = "total",example = "total")
    int total;
    @ApiModelProperty(position = 2,value = "testRunWebhookConnections",example = "testRunWebhookConnections")
    List<TestRunWebhookConnectionData> testRunWebhookConnections;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TestRunWebhookConnectionData> getTestRunWebhookConnections() {
        return testRunWebhookConnections;
    }

    public void setTestRunWebhookConnections(List<TestRunWebhookConnectionData> testRunWebhookConnections) {
        this.testRunWebhookConnections = testRunWebhookConnections;
    }

    /**
     * Keeps the list reference it is given rather than copying the list, so later changes to that
     * list show through this object.
     */
    public TestRunWebhookConnectionDataList(int total, List<TestRunWebhookConnectionData> testRunWebhookConnections) {
        this.total = total;
        this.testRunWebhookConnections = testRunWebhookConnections;
    }

    public TestRunWebhookConnectionDataList() {
    }


}
