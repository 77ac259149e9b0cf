/*
 * Carries a sprint in both directions: the server fills all eleven values through the constructor,
 * while a client body is bound through the setters. Dates are plain strings, not parsed here, and
 * the two int fields fall back to 0 when a body omits them.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

/**
 * A sprint as listed to the client, and the body of the sprint edit and start calls (which read
 * only name, goal, startDate and endDate, as "yyyy-MM-dd HH:mm").
 */
@ApiModel(value = "SprintData",description = "Sprint Data Model")
public class SprintData {

    /**
     * READ_ONLY marks change only the API docs; the public setters still accept these fields from
     * a request body.
     */
    @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;

    @ApiModelProperty(position = 3, accessMode = AccessMode.READ_ONLY, value = "key ; READ ONLY", example = "key ; READ ONLY")
    String key;

    /**
     * An int, so an absent value binds as 0 rather than null.
     */
    @ApiModelProperty(position = 4, accessMode = AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
    int order;

    /**
     * Minutes only, whereas createdAt carries seconds; a parser for one pattern does not accept
     * the other.
     */
    @ApiModelProperty(position = 5, value = "startDate", example = "yyyy-MM-dd HH:mm")
    String startDate;

    @ApiModelProperty(position = 6, value = "endDate", example = "yyyy-MM-dd HH:mm")
    String endDate;

    /**
     * Free text, stored as given.
     */
    @ApiModelProperty(position = 7, value = "goal", example = "goal")
    String goal;

    @ApiModelProperty(position = 8, accessMode = AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "yyyy-MM-dd HH:mm:ss")
    String createdAt;

    /**
     * A string; whether it holds a name or an id is decided where the object is built.
     */
    @ApiModelProperty(position = 9, accessMode = AccessMode.READ_ONLY, value = "createdBy ; READ ONLY", example = "createdBy ; READ ONLY")
    String createdBy;

    /**
     * A plain string; the allowed values are not listed or checked here.
     */
    @ApiModelProperty(position = 10, accessMode = AccessMode.READ_ONLY, value = "status ; READ ONLY", example = "status ; READ ONLY")
    String status;

    /**
     * An int; 0 when unset or not sent.
     */
    @ApiModelProperty(position = 11, accessMode = AccessMode.READ_ONLY, value = "topicsNb ; READ ONLY", example = "topicsNb ; READ ONLY")
    int topicsNb;

    /**
     * Nine of the eleven parameters are Strings and the order (id, name, key, order, startDate,
     * endDate, goal, createdAt, createdBy, status, topicsNb) is checked only by position, e.g.
     * swapping startDate and endDate compiles.
     */
    public SprintData(String id, String name, String key, int order, String startDate, String endDate, String goal,
                      String createdAt, String createdBy, String status, int topicsNb) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.order = order;
        this.startDate = startDate;
        this.endDate = endDate;
        this.goal = goal;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.status = status;
        this.topicsNb = topicsNb;
    }

    /**
     * Needed so a request body can be bound into an empty instance.
     */
    public SprintData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTopicsNb() {
        return topicsNb;
    }

    public void setTopicsNb(int topicsNb) {
        this.topicsNb = topicsNb;
    }
}
