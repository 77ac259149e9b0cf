/*
 * Represents one topic placed in a sprint: the id of that placement, the full topic data, its
 * position and the topic's sub-topics. Swagger marks every field read-only, so this type shapes
 * responses. SprintTopicDataList wraps a list of these with a total.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import com.ralvetro.qacoverage.rest.topic.dto.TopicData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "SprintTopicData",description = "Sprint Topic Data Model")
public class SprintTopicData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY",example = "UUID  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2,  accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topic",example = "topic")
    TopicData topic;

    /**
     * A primitive int, so an entry built with the no-argument constructor sits at 0 until setOrder
     * runs.
     */
    @ApiModelProperty(position = 3,  accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY",example = "order  ;  READ_ONLY")
    int order;

    /**
     * Sub-topics are plain TopicData, not nested SprintTopicData, so they carry no order or
     * placement id of their own.
     */
    @ApiModelProperty(position = 4,  accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "subTopics",example = "subTopics")
    List<TopicData> subTopics;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public SprintTopicData(String id, TopicData topic, int order, List<TopicData> subTopics) {
        this.id = id;
        this.topic = topic;
        this.order = order;
        this.subTopics = subTopics;
    }

    public TopicData getTopic() {
        return topic;
    }

    public void setTopic(TopicData topic) {
        this.topic = topic;
    }

    public List<TopicData> getSubTopics() {
        return subTopics;
    }

    public void setSubTopics(List<TopicData> subTopics) {
        this.subTopics = subTopics;
    }

    public SprintTopicData() {
    }
}
