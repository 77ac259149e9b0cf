/*
 * Holds an on-premise sign-in. Lombok generates the accessors, an empty constructor and a
 * (username, password) constructor, in field order.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sign-in body of the on-premise login: no account name, the account is found from the username.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "OnPremiseUserData", description = "On Premise User Data Model")
public class OnPremiseUserData {

    /**
     * The username is documented as an email address and kept as plain text, with no format check
     * in the bean.
     */
    @ApiModelProperty(position = 1, value = "Username (email)", example = "alex.sample@mail.com")
    String username;

    @ApiModelProperty(position = 2, value = "Password", example = "password")
    String password;

}
