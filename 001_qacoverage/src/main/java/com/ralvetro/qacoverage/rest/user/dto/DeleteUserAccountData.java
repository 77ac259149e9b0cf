/*
 * Holds the repeated credentials for an account deletion. Lombok generates the accessors, an empty
 * constructor and a (username, password) constructor.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Credentials the connected user gives again to delete (or ask to delete) the account.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "DeleteUserAccountData", description = "Delete User Account Data Model")
public class DeleteUserAccountData {

    /**
     * The username is documented as an email address but stored as a plain String, with no format
     * check here.
     */
    @ApiModelProperty(position = 1, value = "Username (email)", example = "alex.sample@mail.com")
    String username;

    @ApiModelProperty(position = 2, value = "password", example = "password")
    String password;

}
