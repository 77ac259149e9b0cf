/*
 * Holds a media identifier and an avatar path as package-visible strings with public accessors;
 * the two-argument constructor sets both, and the empty one leaves them null.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModelProperty;

public class TestResultStatusMediaData {

    @ApiModelProperty(position = 1, value = "mediaId", example = "mediaId")
    String mediaId;

    /**
     * The read-only note lives only in the Swagger description, so nothing here stops the setter
     * from changing avatarPath.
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

    public TestResultStatusMediaData(String mediaId, String avatarPath) {
        this.mediaId = mediaId;
        this.avatarPath = avatarPath;
    }

    public TestResultStatusMediaData() {
    }

}
