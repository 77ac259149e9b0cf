/*
 * Snapshot of a topic as shown in a sprint report: its id, version, key, topic type as id, name
 * and avatar path, and a list of field values. It is nested inside SprintHistorizationData and
 * serialized with it.
 */
package com.ralvetro.qacoverage.rest.sprint.dto;

import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "SprintHistorizationTopicData", description = "Sprint Report Topic Data Model")

public class SprintHistorizationTopicData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;
    /**
     * A primitive int, so a version missing from JSON input stays 0 rather than null.
     */
    @ApiModelProperty(position = 2, value = "version", example = "version")
    int version;
    @ApiModelProperty(position = 3, value = "key", example = "key")
    String key;
    @ApiModelProperty(position = 4, value = "topicTypeId", example = "topicTypeId")
    String topicTypeId;
    /**
     * Type name and avatar path sit beside topicTypeId, so the entry carries what is needed to
     * show the type without another lookup.
     */
    @ApiModelProperty(position = 5, value = "topicTypeName", example = "topicTypeName")
    String topicTypeName;
    @ApiModelProperty(position = 6, value = "topicTypeAvatarPath", example = "topicTypeAvatarPath")
    String topicTypeAvatarPath;
    /**
     * Kept by reference from the constructor or setter, and null when the object comes from the
     * no-argument constructor with no setter call.
     */
    @ApiModelProperty(position = 7, value = "topicItemFieldValueData", example = "topicItemFieldValueData")
    List<TopicItemFieldValueData> topicItemFieldValueDataList;

    /**
     * Takes all seven fields in declaration order; swapping two String arguments such as key and
     * topicTypeId still compiles, so callers must keep the order.
     */
    public SprintHistorizationTopicData(String id, int version, String key, String topicTypeId, String topicTypeName, String topicTypeAvatarPath, List<TopicItemFieldValueData> topicItemFieldValueDataList) {
        this.id = id;
        this.version = version;
        this.key = key;
        this.topicTypeId = topicTypeId;
        this.topicTypeName = topicTypeName;
        this.topicTypeAvatarPath = topicTypeAvatarPath;
        this.topicItemFieldValueDataList = topicItemFieldValueDataList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTopicTypeId() {
        return topicTypeId;
    }

    public void setTopicTypeId(String topicTypeId) {
        this.topicTypeId = topicTypeId;
    }

    public String getTopicTypeName() {
        return topicTypeName;
    }

    public void setTopicTypeName(String topicTypeName) {
        this.topicTypeName = topicTypeName;
    }

    public String getTopicTypeAvatarPath() {
        return topicTypeAvatarPath;
    }

    public void setTopicTypeAvatarPath(String topicTypeAvatarPath) {
        this.topicTypeAvatarPath = topicTypeAvatarPath;
    }

    public List<TopicItemFieldValueData> getTopicItemFieldValueDataList() {
        return topicItemFieldValueDataList;
    }

    public void setTopicItemFieldValueDataList(List<TopicItemFieldValueData> topicItemFieldValueDataList) {
        this.topicItemFieldValueDataList = topicItemFieldValueDataList;
    }

    /**
     * Used for JSON mapping; every field starts as null or 0 until a setter runs.
     */
    public SprintHistorizationTopicData() {
    }
}
