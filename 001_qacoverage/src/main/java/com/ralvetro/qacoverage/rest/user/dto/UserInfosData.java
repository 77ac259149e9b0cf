/*
 * Describes a user, adding identity, profile, role, status, theme and feature fields on top of the
 * account name, username and password held by UserData. Lombok supplies getters and setters for
 * the added fields and an empty constructor. Both explicit constructors pass account name,
 * username and password up to UserData and copy the rest. The accountName accessors are overridden
 * to read and write the inherited field directly.
 */
package com.ralvetro.qacoverage.rest.user.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@ApiModel(value = "User Infos Data", description = "User Infos Model")
public class UserInfosData extends UserData implements Serializable {
    /**
     * Documented as read-only for API clients; it is filled only through the constructors or the
     * Lombok setter.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 4, value = "Full Name", example = "Alex Sample")
    String fullName;
    @ApiModelProperty(position = 5, value = "Language", example = "fr")
    @Pattern(regexp = "en / fr")
    String language;
    @ApiModelProperty(position = 6, value = "userRoleName", example = "userRoleName ; READ ONLY")
    String userRoleName;
    @ApiModelProperty(position = 9, value = "userRoleId", example = "userRoleId")
    String userRoleId;
    @ApiModelProperty(position = 10, value = "createdAt", example = "createdAt ; READ ONLY")
    String createdAt;

    /**
     * Documented as ACTIVE or INACTIVE, but nothing in this class restricts the value.
     */
    @ApiModelProperty(position = 11, value = "ACTIVE || INACTIVE", example = "ACTIVE || INACTIVE")
    String status;

    @ApiModelProperty(position = 12, value = "avatarPath", example = "avatarPath")
    String avatarPath;

    @ApiModelProperty(position = 13, value = "themeId", example = "themeId")
    String themeId;

    @ApiModelProperty(position = 14, value = "themeIdentifiant", example = "themeIdentifiant")
    String themeIdentifiant;

    /**
     * Filled only by the longer constructor; the shorter one leaves it null.
     */
    @ApiModelProperty(position = 15, value = "features [names]", example = "features [names]")
    List<String> accessibleFeatures;

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public UserInfosData(String id, String username, String password, String fullName,
                         @Pattern(regexp = "en / fr") String language, String userRoleName, String userRoleId,
                         String accountName, String status, String createdAt, String avatarPath, String themeId,
                         String themeIdentifiant, List<String> accessibleFeatures) {
        // UserData takes accountName first and username second, unlike the parameter order of this
        // constructor.
        super(accountName, username, password);
        this.id = id;
        this.fullName = fullName;
        this.language = language;
        this.themeId = themeId;
        this.themeIdentifiant = themeIdentifiant;
        this.userRoleName = userRoleName;
        this.userRoleId = userRoleId;
        this.createdAt = createdAt;
        this.status = status;
        this.avatarPath = avatarPath;
        this.accessibleFeatures = accessibleFeatures;
    }

    /**
     * Shorter variant that takes themeId and themeIdentifiant before createdAt and leaves
     * avatarPath and accessibleFeatures null.
     */
    public UserInfosData(String id, String username, String password, String fullName,
                         @Pattern(regexp = "en / fr") String language, String userRoleName, String userRoleId,
                         String accountName, String status, String themeId, String themeIdentifiant,
                         String createdAt) {
        super(accountName, username, password);
        this.id = id;
        this.fullName = fullName;
        this.language = language;
        this.themeId = themeId;
        this.themeIdentifiant = themeIdentifiant;
        this.userRoleName = userRoleName;
        this.userRoleId = userRoleId;
        this.createdAt = createdAt;
        this.status = status;
    }

}
