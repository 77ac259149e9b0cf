/*
 * Pairs a list of UserInfosData with an integer total, using Lombok accessors and constructors;
 * nothing here ties total to the list's size.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "User Infos Data List", description = "User Infos List Model")

public class UserInfosDataList {

    /**
     * total number of users
     */
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    /**
     * list of users
     */
    @ApiModelProperty(position = 2, value = "users", example = "users")
    List<UserInfosData> users;

}
