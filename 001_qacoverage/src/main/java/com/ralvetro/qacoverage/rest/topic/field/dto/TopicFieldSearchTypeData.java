/*
 * Describes one searchable field with three strings; which constructor is used decides whether id
 * is set, the two-argument one leaving it null. Code that reads the object therefore has to handle
 * a null id.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A field the topic search can filter on. Default fields have no id: their type name stands for
 * them; other fields carry their UUID.
 */
@ApiModel(value = "TopicFieldSearchTypeData", description = "Topic Field Search Type Data Model")
public class TopicFieldSearchTypeData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID, null for default fields ; READ ONLY", example = "UUID ; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "title ; READ ONLY", example = "title ; READ ONLY")
    String title;

    /**
     * For default fields this is the only identifier, so two default fields with the same type
     * cannot be told apart.
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "type ; READ ONLY", example = "type ; READ ONLY")
    String type;

    public TopicFieldSearchTypeData() {
    }

    /**
     * A default field: id stays null.
     */
    public TopicFieldSearchTypeData(String title, String type) {
        this.title = title;
        this.type = type;
    }

    /**
     * Three Strings in the order id, title, type; e.g. new TopicFieldSearchTypeData("Name",
     * "type") gives a default field with id null, while adding a UUID first gives a regular one.
     */
    public TopicFieldSearchTypeData(String id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
