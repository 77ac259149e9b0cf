/*
 * Describes one screen of a menu schema: an id, a display name marked read-only in the API docs,
 * and the TopicTypeData entries shown on that screen. The @ApiModel value differs from the Java
 * class name, so generated docs refer to this type as ProjectMenuSchemaTopicTypeData.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ProjectMenuSchemaTopicTypeData", description = "ProjectMenuSchema TopicType  Data  Model")
public class ProjectMenuSchemaScreenData {

    @ApiModelProperty(position = 1, value = "topicTypeId : UUID ", example = "UUID ")
    String topicScreenId;
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicTypeName; READ ONLY", example = "topicTypeName; READ ONLY")
    String topicScreenName;

    /**
     * Holds the caller's list reference, so changes made to that list afterwards are visible here.
     */
    @ApiModelProperty(position = 4, value = "topicTypes", example = "topicTypes")
    List<TopicTypeData> topicTypes;

    public ProjectMenuSchemaScreenData(String topicScreenId, String topicScreenName, List<TopicTypeData> topicTypes, boolean isVisible) {
        this.topicScreenId = topicScreenId;
        this.topicScreenName = topicScreenName;
        this.topicTypes = topicTypes;
    }

    public String getTopicScreenId() {
        return topicScreenId;
    }

    public void setTopicScreenId(String topicScreenId) {
        this.topicScreenId = topicScreenId;
    }

    public List<TopicTypeData> getTopicTypes() {
        return topicTypes;
    }

    public void setTopicTypes(List<TopicTypeData> topicTypes) {
        this.topicTypes = topicTypes;
    }

    public String getTopicScreenName() {
        return topicScreenName;
    }

    public void setTopicScreenName(String topicScreenName) {
        this.topicScreenName = topicScreenName;
    }

    /**
     * Leaves all three fields null until the setters run.
     */
    public ProjectMenuSchemaScreenData() {
    }
}
