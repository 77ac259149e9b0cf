/*
 * Extends the user details DTO with lists of account-level and project-level privilege names and
 * an account id, and is serialisable. Its full constructor forwards the user fields to
 * UserInfosData, with status fixed to the literal "enabled", then stores both privilege lists.
 * accountId is not among its parameters and can be set only through setAccountId.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Pattern;

import lombok.NoArgsConstructor;

@NoArgsConstructor
@ApiModel(value = "User Infos Data", description = "User Infos Model")
public class TokenUserInfosData extends UserInfosData implements Serializable {
    /**
     * Unlike projectPrivileges, this list has no initial value and stays null until it is set.
     */
    @ApiModelProperty(position = 12, value = "accountPrivileges", example = "accountPrivileges")
    List<String> accountPrivileges;

    /**
     * Starts as an empty list, so a no-args instance returns an empty list here; the constructor
     * and setter replace it with whatever list they are given.
     */
    @ApiModelProperty(position = 12, value = "projectPrivileges", example = "projectPrivileges")
    List<String> projectPrivileges = new ArrayList<>();

    @ApiModelProperty(position = 13, value = "accountId", example = "accountId")
    String accountId;

    public List<String> getAccountPrivileges() {
        return accountPrivileges;
    }

    public void setAccountPrivileges(List<String> privileges) {
        this.accountPrivileges = privileges;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public List<String> getProjectPrivileges() {
        return projectPrivileges;
    }

    public void setProjectPrivileges(List<String> projectPrivileges) {
        this.projectPrivileges = projectPrivileges;
    }

    public TokenUserInfosData(String id, String email, String password,
                              String fullName,
                              @Pattern(regexp = "en / fr") String language,
                              String userRoleName, String userRoleId, String accountName, String createdAt,
                              List<String> accountPrivileges,
                              List<String> projectPrivileges,
                              String themeId, String themeIdentifiant,
                              String avatarPath, List<String> features
    ) {
        // Arguments are reordered into the superclass order, which puts avatarPath before themeId
        // and themeIdentifiant. The features list becomes accessibleFeatures.
        super(id, email, password, fullName, language, userRoleName, userRoleId, accountName, "enabled", createdAt, avatarPath, themeId, themeIdentifiant, features);
        this.accountPrivileges = accountPrivileges;
        this.projectPrivileges = projectPrivileges;
    }
}
