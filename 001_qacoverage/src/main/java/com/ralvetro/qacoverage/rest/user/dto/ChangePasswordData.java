/*
 * Holds the two passwords of a change request. Lombok generates the getters, setters, an empty
 * constructor and an (oldPassword, newPassword) constructor.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of the connected user's password change.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "ChangePasswordData", description = "Change Password Data Model")
public class ChangePasswordData {

    @ApiModelProperty(position = 1, value = "oldPassword", example = "oldPassword")
    String oldPassword;

    /**
     * Kept as received: the bean neither compares it with oldPassword nor judges its strength.
     */
    @ApiModelProperty(position = 2, value = "newPassword", example = "newPassword")
    String newPassword;

}
