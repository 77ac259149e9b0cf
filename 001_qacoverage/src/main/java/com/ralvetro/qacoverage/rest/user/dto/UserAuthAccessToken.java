/*
 * Holds a token pair with its two lifetimes. Lombok generates the accessors, an empty constructor
 * and a four-argument constructor in field order: accessToken, refreshToken, accessTokenExpiresIn,
 * refreshTokenExpiresIn.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tokens returned by the login and refresh calls; also read back from the vendor server's on-premise login.
 * Lifetimes are in seconds.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "UserAuthAccessToken", description = "User Auth Access Token Model")
public class UserAuthAccessToken {

    @ApiModelProperty(position = 1, value = "accessToken", example = "accessToken")
    String accessToken;

    @ApiModelProperty(position = 2, value = "refreshToken", example = "refreshToken")
    String refreshToken;

    /**
     * The documented examples are worked values: 3600 seconds is one hour for the access token,
     * and 86400 seconds is one day for the refresh token.
     */
    @ApiModelProperty(position = 3, value = "accessTokenExpiresIn (seconds)", example = "3600")
    int accessTokenExpiresIn;

    /**
     * This is a primitive int, so a reply without the field reads 0.
     */
    @ApiModelProperty(position = 4, value = "refreshTokenExpiresIn (seconds)", example = "86400")
    int refreshTokenExpiresIn;

}
