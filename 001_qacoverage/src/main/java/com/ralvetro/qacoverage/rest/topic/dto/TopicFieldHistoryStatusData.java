/*
 * Holds display data for a status shown in a field's history: a title, an avatar path and a color.
 * The generated docs mark all three read-only. An instance is built in one step through the
 * three-argument constructor, or built empty and filled through setters.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The ApiModel value and description read TopicFieldAssigneeData, the same name the assignee class
 * uses, so the generated docs list this model under that name.
 */
@ApiModel(value = "TopicFieldAssigneeData", description = " TopicFieldAssigneeData Model")
public class TopicFieldHistoryStatusData {


    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "title", example = "title; READ ONLY")
    String title;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "avatarPath", example = "avatarPath ; READ ONLY")
    String avatarPath;

    /**
     * The color is a plain String; this class does not check its format.
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "color", example = "color; READ ONLY")
    String color;

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public TopicFieldHistoryStatusData() {
    }

    public TopicFieldHistoryStatusData(String title, String avatarPath, String color) {
        this.title = title;
        this.avatarPath = avatarPath;
        this.color = color;
    }
}
