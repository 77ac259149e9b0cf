/*
 * Moves one choice of a list-type field across the REST API as a mutable bean. It is built either
 * empty and then filled through setters, or in one call from id, text and order. The API docs mark
 * only order as read-only, while id and value are documented as writable.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One option of a list field: its id, text and position.
 */
@ApiModel(value = "TopicFieldValueData", description = "Topic Field Value Data Model")
public class TopicFieldValueData {

    /**
     * The id is kept as a String, so filling the bean never checks that it has UUID form.
     */
    @ApiModelProperty(position = 1, value = "id : UUID", example = "UUID")
    String id;

    @ApiModelProperty(position = 2, value = "value", example = "value")
    String value;

    /**
     * Primitive, so it reads 0 when not sent.
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
    int order;

    public TopicFieldValueData() {
    }

    /**
     * The arguments follow the documented positions: id, value, order.
     */
    public TopicFieldValueData(String id, String value, int order) {
        this.id = id;
        this.value = value;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
