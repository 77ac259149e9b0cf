/*
 * Stores a media identifier and an avatar path for Swagger-documented transfer, with getters,
 * setters and two constructors, one filling both fields and one leaving them null.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicLinkTypeMediaData {

    @ApiModelProperty(position = 1, value = "mediaId", example = "mediaId")
    String mediaId;

    /**
     * Read-only appears only inside the description string; the public setter and constructor can
     * still set avatarPath.
     */
    @ApiModelProperty(position = 2, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
    String avatarPath;

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
    
    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public TopicLinkTypeMediaData(String mediaId, String avatarPath) {
        this.mediaId = mediaId;
        this.avatarPath = avatarPath;
    }

    public TopicLinkTypeMediaData() {
    }

}
