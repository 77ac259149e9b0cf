/*
 * Holds the editable parts of a user profile. Lombok generates the accessors, an empty constructor
 * and a four-argument constructor in field order: username, fullName, language, mediaId.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of the own-profile patch. Every field is optional; an empty one leaves the value unchanged.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "UserPatchData", description = "User Patch Data Model")
public class UserPatchData {

    @ApiModelProperty(position = 1, value = "Username (email)", example = "alex.sample@mail.com")
    String username;

    @ApiModelProperty(position = 2, value = "Full Name", example = "Alex Sample")
    String fullName;

    @ApiModelProperty(position = 3, value = "Language", example = "en / fr")
    String language;

    /**
     * The photo is referenced by the UUID of an already uploaded media item, not sent inline.
     */
    @ApiModelProperty(position = 4, value = "mediaId : UUID of the uploaded photo", example = "mediaId")
    String mediaId;

}
