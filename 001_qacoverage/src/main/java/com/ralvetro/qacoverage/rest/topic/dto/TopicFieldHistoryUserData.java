/*
 * Carries the display name and avatar path of one user in a field history entry as two strings,
 * filled by the constructor or the setters.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Display data for a user shown in field history: full name and avatar.
 */
@ApiModel(value = "TopicFieldHistoryUserData", description = " TopicFieldHistoryUserData Model")
public class TopicFieldHistoryUserData {

    /**
     * READ_ONLY changes only the API docs; the setters still write it.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fullName", example = "fullName; READ ONLY")
    String fullName;

    /**
     * A path string, passed through as given.
     */
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "avatarPath", example = "avatarPath ; READ ONLY")
    String avatarPath;

    public TopicFieldHistoryUserData() {
    }

    /**
     * Order is fullName then avatarPath, both Strings, so a swap compiles silently.
     */
    public TopicFieldHistoryUserData(String fullName, String avatarPath) {
        this.fullName = fullName;
        this.avatarPath = avatarPath;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }
}
