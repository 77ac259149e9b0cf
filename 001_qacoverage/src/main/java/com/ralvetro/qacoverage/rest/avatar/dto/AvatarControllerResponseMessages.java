package com.ralvetro.qacoverage.rest.avatar.dto;

/**
 * Avatar controller handled exceptions messages
 */
public enum AvatarControllerResponseMessages {


    /**
     * Each constant names one rejected-input case of the avatar endpoints.
     */
    INVALID_DATA,INVALID_TYPE,INVALID_AVATAR,INVALID_PROJECT_ICON,INVALID_USER_PHOTO
}
