/*
 * Carries one refresh token string as a body, with Lombok-generated getters, setters, and empty
 * and all-args constructors.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "RefreshTokenData", description = "Refresh Token Data Model")
public class RefreshTokenData {

    @ApiModelProperty(position = 1, value = "refreshToken", example = "refreshToken")
    String refreshToken;

}
