/*
 * Describes a topic field status in API payloads: its id, localized titles, account name, creation
 * time, avatar details, media id and color. The class only stores values and exposes them through
 * getters and setters. The Swagger annotations order the eight properties and mark which ones the
 * docs show as read-only.
 */
package com.ralvetro.qacoverage.rest.topic.field.status.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicFieldStatusData", description = " Topic Field Status"
        + "   Data Model")
public class TopicFieldStatusData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID" + " ;  READ_ONLY", example = "UUID" + "  ;  READ_ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "titles", example = "titles")
    List<TopicFieldStatusTitleData> titles;
    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;
    @ApiModelProperty(position = 4, value = "createdAt", example = "createdAt" + " ;  READ_ONLY")
    String createdAt;
    /**
     * Only this avatar field is documented as read-only. avatarKey and mediaId carry no such mark.
     */
    @ApiModelProperty(position = 5, value = "avatarPath" + " ; READ ONLY", example = "avatarPath" + " ; READ ONLY")
    String avatarPath;

    @ApiModelProperty(position = 6, value = "avatarKey", example = "avatarKey")
    String avatarKey;

    @ApiModelProperty(position = 7, value = "mediaId", example = "mediaId")
    String mediaId;

    @ApiModelProperty(position = 8, value = "color", example = "color")
    String color;

    public String getId() {
        return id;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TopicFieldStatusTitleData> getTitles() {
        return titles;
    }

    public void setTitles(List<TopicFieldStatusTitleData> titles) {
        this.titles = titles;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Seven of the eight parameters are Strings, and createdAt through color follow one another.
     * Passing them in the wrong order still compiles and silently stores values in the wrong
     * fields.
     */
    public TopicFieldStatusData(String id, List<TopicFieldStatusTitleData> titles, String accountName, String createdAt, String avatarPath, String avatarKey, String mediaId, String color) {
        this.id = id;
        this.titles = titles;
        this.accountName = accountName;
        this.createdAt = createdAt;
        this.avatarPath = avatarPath;
        this.avatarKey = avatarKey;
        this.mediaId = mediaId;
        this.color = color;
    }

    /**
     * Leaves every field null, including titles.
     */
    public TopicFieldStatusData() {
    }
}
