/*
 * Pairs a username with an account name. Lombok generates the accessors, an empty constructor and
 * a (username, accountName) constructor, in field order.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of the password reset request, and the answer once a password is created.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "ResetPasswordData", description = "Reset Password Data Model")
public class ResetPasswordData {

    @ApiModelProperty(position = 1, value = "Username (email)", example = "alex.sample@mail.com")
    String username;

    /**
     * The account name is kept separate from the username, so the same email can be looked up
     * under different accounts.
     */
    @ApiModelProperty(position = 2, value = "accountName", example = "accountName")
    String accountName;

}
