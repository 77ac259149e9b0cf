/*
 * Pairs a media identifier with an avatar path in a mutable bean documented for Swagger, with a
 * no-argument constructor that leaves both null.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModelProperty;

public class ProjectMediaData {

    @ApiModelProperty(position = 1, value = "mediaId", example = "mediaId")
    String mediaId;

    /**
     * Read-only is stated only in the description text, not through accessMode, so the setter and
     * constructor still accept any value.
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

    public ProjectMediaData(String mediaId, String avatarPath) {
        this.mediaId = mediaId;
        this.avatarPath = avatarPath;
    }

    public ProjectMediaData() {
    }

}
