/*
 * Holds the two values of a password creation. Lombok generates the accessors, an empty
 * constructor and a (token, password) constructor.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body that sets a password from a mailed password token.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "CreatePasswordData", description = "Create Password Data Model")
public class CreatePasswordData {

    /**
     * The mailed token is passed through as text, and this class does not check it.
     */
    @ApiModelProperty(position = 1, value = "token", example = "token")
    String token;

    @ApiModelProperty(position = 2, value = "password", example = "password")
    String password;

}
