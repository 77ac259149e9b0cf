/*
 * Carries one account name, language, status and role id together with an array of usernames given
 * as emails, using Lombok accessors and both constructors.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserPostData {
    @ApiModelProperty(position = 1, value = "accountName", example = "accountName")
    String accountName;

    /**
     * When bean validation runs on this object, the pattern accepts exactly en or fr.
     */
    @ApiModelProperty(position = 2, value = "Language", example = "fr")
    @Pattern(regexp = "en|fr")
    String language;

    @ApiModelProperty(position = 3, value = "ACTIVE || INACTIVE", example = "ACTIVE || INACTIVE")
    String status;

    @ApiModelProperty(position = 4, value = "Usernames : emails Array", example = "example@domain.com")
    String[] usernames;

    @ApiModelProperty(position = 5, value = "userRoleId", example = "userRoleId")
    String userRoleId;
}
