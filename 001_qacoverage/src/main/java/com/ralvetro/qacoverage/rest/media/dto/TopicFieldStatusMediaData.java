/*
 * Bundles a media identifier and an avatar path in a mutable Swagger-documented bean, built either
 * empty with null fields or with both values at once.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModelProperty;

public class TopicFieldStatusMediaData {

    @ApiModelProperty(position = 1, value = "mediaId", example = "mediaId")
    String mediaId;

    /**
     * Unlike an accessMode setting, the READ ONLY text here is plain description, so setAvatarPath
     * still overwrites the value.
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

    public TopicFieldStatusMediaData(String mediaId, String avatarPath) {
        this.mediaId = mediaId;
        this.avatarPath = avatarPath;
    }

    public TopicFieldStatusMediaData() {
    }

}
