/*
 * Holds the three sign-in values in a mutable bean. Lombok generates the accessors, an empty
 * constructor and an (accountName, username, password) constructor in declaration order, so
 * subclasses inherit those fields.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sign-in body of the SaaS login (account name, username, password); also the base of UserInfosData.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "User Data", description = "User Model")
public class UserData {

    @ApiModelProperty(position = 7, value = "Account Name", example = "account")
    String accountName;

    @ApiModelProperty(position = 2, value = "Username (email)", example = "alex.sample@mail.com")
    String username;

    /**
     * The password is kept as received, and the bean does no hashing or checking.
     */
    @ApiModelProperty(position = 3, value = "Password", example = "password")
    String password;

}
