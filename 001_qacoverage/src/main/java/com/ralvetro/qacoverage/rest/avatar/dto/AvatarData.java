/*
 * Carries an avatar's key and path as a plain mutable bean, and its Swagger annotations describe
 * both properties in the generated API model, with the key listed first.
 */
package com.ralvetro.qacoverage.rest.avatar.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AvatarData", description = "Avatar Data Model")
public class AvatarData {

    @ApiModelProperty(position = 1, value = "avatarKey", example = "avatarKey")
    String avatarKey;

    @ApiModelProperty(position = 2, value = "avatarPath", example = "avatarPath")
    String avatarPath;

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /**
     * Stores both values exactly as given, with no checks, so either one may be null or empty.
     */
    public AvatarData(String avatarKey, String avatarPath) {
        this.avatarKey = avatarKey;
        this.avatarPath = avatarPath;
    }

    public AvatarData() {
    }
}
