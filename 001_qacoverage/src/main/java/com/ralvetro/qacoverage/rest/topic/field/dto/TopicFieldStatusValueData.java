/*
 * Combines a nested TopicFieldStatusData with its own id and int position; all three are set
 * through the constructor or the setters and none is checked.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One option of a status list field: its id, the status it stands for and its position.
 */
@ApiModel(value = "TopicFieldStatusValueData", description = "Topic Field Status Value Data Model")
public class TopicFieldStatusValueData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;

    /**
     * Holds a reference to the nested object, not a copy, so later changes to it show here.
     */
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicFieldStatus ; READ ONLY", example = "{<topicFieldStatusData>}")
    TopicFieldStatusData topicFieldStatus;

    /**
     * An int, so it is 0 when unset; nothing here prevents two options from sharing a position.
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
    int order;

    /**
     * Lets a binder build an empty instance and fill it through the setters.
     */
    public TopicFieldStatusValueData() {
    }

    /**
     * The status object is stored as passed and may be null.
     */
    public TopicFieldStatusValueData(String id, TopicFieldStatusData topicFieldStatus, int order) {
        this.id = id;
        this.topicFieldStatus = topicFieldStatus;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TopicFieldStatusData getTopicFieldStatus() {
        return topicFieldStatus;
    }

    public void setTopicFieldStatus(TopicFieldStatusData topicFieldStatus) {
        this.topicFieldStatus = topicFieldStatus;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
