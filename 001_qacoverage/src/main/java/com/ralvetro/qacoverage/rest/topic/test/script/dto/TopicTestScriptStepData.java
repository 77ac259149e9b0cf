/*
 * Carries one step of a step-by-step script as a mutable bean, used for both requests and
 * responses. Clients send the text fields and after, while the server's answers fill id and order.
 * It is built through setters or through the five-argument constructor, which leaves after unset.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One step of a step-by-step test script. In requests, after names the step the new step follows
 * (its UUID, or "last"); responses leave it null and give the step's order instead.
 */
@ApiModel(value = "TopicTestScriptStepData", description = "Topic test script step Data Model")
public class TopicTestScriptStepData {

    @ApiModelProperty(position = 1, value = "id : UUID", example = "UUID")
    String id;

    @ApiModelProperty(position = 2, value = "description", example = "description")
    String description;

    @ApiModelProperty(position = 3, value = "data", example = "data")
    String data;

    @ApiModelProperty(position = 4, value = "expectedResult", example = "expectedResult")
    String expectedResult;

    /**
     * This is a primitive int, so a bean filled from a body without order reads 0 rather than
     * null.
     */
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
    int order;

    /**
     * One String holds both accepted shapes, a step UUID or the literal word last, and nothing
     * here checks which one was sent.
     */
    @ApiModelProperty(position = 6, value = "after : UUID || last", example = "last")
    String after;

    /**
     * There is no after parameter, so beans built here have after null until setAfter is called.
     */
    public TopicTestScriptStepData(String id, String description, String data, String expectedResult, int order) {
        this.id = id;
        this.description = description;
        this.data = data;
        this.expectedResult = expectedResult;
        this.order = order;
    }

    public TopicTestScriptStepData() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }
}
